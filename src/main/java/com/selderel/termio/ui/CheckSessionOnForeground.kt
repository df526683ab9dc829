/*
 * Runs a session check on resume; wasForeground must outlive each call, since it carries the
 * previous foreground flag.
 */
package com.selderel.termio.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.selderel.termio.store.AppState
import com.selderel.termio.store.AuthState

internal suspend fun CheckSessionOnForeground(
    wasForeground: MutableState<Boolean>,
    appState: AppState,
    isForegroundDelegate: State<Boolean>,
    authStateDelegate: State<AuthState>,
) {
    // Re-check the session only on a background -> foreground transition while logged in.
    if (
        isForegroundDelegate.value &&
        !wasForeground.value &&
        authStateDelegate.value is AuthState.LoggedIn
    ) {
        appState.checkSession()
    }
    // Saved even when logged out, so logging in while already in the foreground triggers no check.
    wasForeground.value = isForegroundDelegate.value
}
