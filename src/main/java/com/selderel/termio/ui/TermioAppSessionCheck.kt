/*
 * Startup session check that only delegates to AppState.checkSession.
 */
package com.selderel.termio.ui

import com.selderel.termio.store.AppState

/**
 * 启动时的会话检查：调用 [AppState.checkSession]。
 */
internal suspend fun checkAppSession(appState: AppState) {
    appState.checkSession()
}
