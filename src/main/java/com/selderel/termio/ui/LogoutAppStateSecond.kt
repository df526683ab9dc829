/*
 * Delegates to the app state's logout, the same as logoutAppState.
 */
package com.selderel.termio.ui

import com.selderel.termio.store.AppState

suspend fun logoutAppStateSecond(
    appState: AppState,
) {
    appState.logout()
}
