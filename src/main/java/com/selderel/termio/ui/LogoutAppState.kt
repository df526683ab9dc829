/*
 * Delegates to the app state's logout, with no other step.
 */
package com.selderel.termio.ui

import com.selderel.termio.store.AppState

suspend fun logoutAppState(
    appState: AppState,
) {
    appState.logout()
}
