/*
 * Runs the app-state logout as a suspending function value that receives a coroutine scope.
 */
package com.selderel.termio.ui

import com.selderel.termio.store.AppState
import kotlinx.coroutines.CoroutineScope

internal class TermioAppLogoutFirst(
    private val appState: AppState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        appState.logout()
    }
}
