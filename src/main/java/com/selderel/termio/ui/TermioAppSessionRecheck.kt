/*
 * Repeat session check, delegating to AppState.checkSession like the startup check.
 */
package com.selderel.termio.ui

import com.selderel.termio.store.AppState

/**
 * 再次检查会话：调用 [AppState.checkSession]。
 */
internal suspend fun recheckAppSession(appState: AppState) {
    appState.checkSession()
}
