/*
 * Runs one outbox drain by delegating to the OutboxDrainer, suspending until drain returns.
 */
package com.selderel.termio.di

import com.selderel.termio.store.OutboxDrainer

import kotlinx.coroutines.CoroutineScope

class DrainOutboxJob(private val drainer: OutboxDrainer) {
    suspend operator fun invoke(scope: CoroutineScope) {
        drainer.drain()
    }
}
