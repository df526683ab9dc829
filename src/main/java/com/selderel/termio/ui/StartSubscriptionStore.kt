/*
 * Starts the subscription store, handing it the receiving coroutine scope.
 */
package com.selderel.termio.ui

import com.selderel.termio.di.AppContainer
import kotlinx.coroutines.CoroutineScope

fun CoroutineScope.startSubscriptionStore(
    container: AppContainer,
) {
    container.subscriptionStore.start(this)
}
