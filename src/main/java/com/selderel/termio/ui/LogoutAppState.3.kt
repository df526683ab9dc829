/*
 * Suspends while the given app state performs its logout.
 */
package com.selderel.termio.ui

import com.selderel.termio.store.AppState

private suspend fun logoutAppState(appState: AppState) = appState.logout()
