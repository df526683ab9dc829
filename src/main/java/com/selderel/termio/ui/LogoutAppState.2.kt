/*
 * Logs out through AppState.logout, suspending until that call returns.
 */
package com.selderel.termio.ui

import com.selderel.termio.store.AppState

internal suspend fun AppState.logoutAppState() {
    logout()
}
