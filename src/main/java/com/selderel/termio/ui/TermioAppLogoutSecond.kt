/*
 * Wraps the app-state logout in a suspending function value whose parameter is a coroutine scope.
 */
package com.selderel.termio.ui

import com.selderel.termio.store.AppState
import kotlinx.coroutines.CoroutineScope

internal class TermioAppLogoutSecond(
    private val appState: AppState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        appState.logout()
    }
}
