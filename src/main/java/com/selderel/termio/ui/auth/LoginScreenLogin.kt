package com.selderel.termio.ui.auth

import com.selderel.termio.store.AppState

/** Suspend lambda that logs in with the entered username and password. */
internal class LoginScreenLogin(
    private val appState: AppState,
    private val username: androidx.compose.runtime.MutableState<String>,
    private val password: androidx.compose.runtime.MutableState<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Values are read when invoked, not when constructed, so the latest typed input is sent.
        appState.login(username.value, password.value)
    }
}
