/*
 * Sends appearance settings to the relay client and suspends until putAppearance completes; any
 * exception it throws propagates.
 */
package com.selderel.termio.di

import com.selderel.termio.model.AppearanceSettings
import com.selderel.termio.network.RelayClient

class BindAppearanceSyncPut(private val client: RelayClient) {
    suspend operator fun invoke(settings: AppearanceSettings) {
        client.putAppearance(settings)
    }
}
