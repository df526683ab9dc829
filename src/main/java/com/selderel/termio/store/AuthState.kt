package com.selderel.termio.store

sealed interface AuthState {
    data object Checking : AuthState
    data class LoggedIn(val login: String) : AuthState
    /**
     * Unlike NetworkError, this means there is no usable session, not an unreachable server.
     */
    data object LoggedOut : AuthState
    /**
     * Server unreachable, not a logout: the stored JWT may still be valid.
     *
     * [hasStoredCredential] tells whether a credential is stored on the device.
     */
    data class NetworkError(val hasStoredCredential: Boolean) : AuthState
}
