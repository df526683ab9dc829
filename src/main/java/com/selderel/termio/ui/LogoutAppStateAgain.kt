/*
 * Delegates to AppState.logout, with the same body as logoutAppState.
 */
package com.selderel.termio.ui

import com.selderel.termio.store.AppState

internal suspend fun AppState.logoutAppStateAgain() {
    logout()
}
