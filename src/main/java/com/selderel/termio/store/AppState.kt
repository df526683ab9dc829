package com.selderel.termio.store

import android.util.Log
import com.selderel.termio.network.RelayApi
import com.selderel.termio.network.RelayError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withTimeout

/**
 * App-scoped application state: auth, plus the signed-in account's
 * [bootstrapStore].
 */
class AppState(
    private val relayApi: RelayApi,
    val bootstrapStore: BootstrapStore,
    private val coordinator: AccountResetCoordinator,
    private val localDataOwner: LocalDataOwnerStore = LocalDataOwnerStore.inMemory(),
    /**
     * Upper bound on the cold-launch `me()` round-trip. A hung request is
     * converted by [withTimeout] to an [AuthState.NetworkError] retry card.
     */
    private val authGateTimeoutMs: Long = AUTH_GATE_TIMEOUT_MS,
    /**
     * Whether this install has any session credential persisted. Captured on a
     * network failure and passed to [AuthState.NetworkError].
     */
    private val hasStoredCredential: () -> Boolean = { true },
) {
    /** The account's current identity slug, or null when logged out. */
    private var lastLogin: String? = null
    private val _authState = MutableStateFlow<AuthState>(AuthState.Checking)
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    /**
     * True after [forceLogout] (the server rejected the session); cleared on a
     * successful login, on logout, or by [clearSessionExpired].
     */
    private val _sessionExpired = MutableStateFlow(false)
    val sessionExpired: StateFlow<Boolean> = _sessionExpired.asStateFlow()

    /**
     * Cold-launch session probe: picks the initial gate screen.
     *
     * Resolution is bounded: [authGateTimeoutMs] caps the round-trip, success
     * → [AuthState.LoggedIn] (or a bootstrap refresh for the same identity),
     * a server rejection (401/403) → [AuthState.LoggedOut], and anything else
     * (timeout / other HTTP status / other failure) → [AuthState.NetworkError].
     * It never stays in [AuthState.Checking].
     */
    suspend fun checkSession() {
        Log.d(TAG, "checkSession: gate start")
        // Guard: only resolve the gate we are still on. A login can land while
        // this probe's `me()` is in flight; resolving the gate here then would
        // overwrite the newer state. Fold only while the screen has not moved on.
        val gate = _authState.value
        try {
            // withTimeout throws TimeoutCancellationException once authGateTimeoutMs passes; with
            // the default that is 20_000 ms. The catch below turns it into NetworkError.
            val login = withTimeout(authGateTimeoutMs) { relayApi.me() }
            // A login, logout or forceLogout may have replaced the state while me() ran. In that
            // case the newer state wins and this probe's result is dropped.
            if (_authState.value != gate) return
            // No identity: the relay knows no session, as with a 401.
            if (login == null) { _authState.value = AuthState.LoggedOut; return }
            // For the same identity, onIdentity is skipped entirely. Account state is not reset,
            // the owner is not rewritten and sessionExpired is left as it is.
            if (gate is AuthState.LoggedIn && gate.login == login) {
                // Same identity as the current gate: re-verification does not
                // reset anything, it only refreshes the bootstrap.
                bootstrapStore.refresh()
                Log.d(TAG, "checkSession: session re-verified for the current identity")
                return
            }
            onIdentity(login)
            Log.d(TAG, "checkSession: gate resolved -> LoggedIn($login)")
        } catch (e: TimeoutCancellationException) {
            if (_authState.value != gate) return
            Log.w(TAG, "checkSession: timed out after ${AUTH_GATE_TIMEOUT_MS}ms -> NetworkError")
            _authState.value = AuthState.NetworkError(hasStoredCredential())
        } catch (e: CancellationException) {
            // TimeoutCancellationException extends CancellationException, so its catch has to come
            // first or a timeout would be rethrown here. Real cancellation is rethrown so the
            // generic Exception catch cannot turn it into a NetworkError card.
            throw e
        } catch (http: RelayError.HttpStatus) {
            if (_authState.value != gate) return
            // 401/403: the server denies the session. Surface it as a denial
            // (LoggedOut), not a retryable NetworkError: an expired cookie is
            // not fixed by tapping Retry.
            when (http.code) {
                // These two statuses mean the server denied the session, so Retry cannot help.
                401, 403 -> {
                    Log.d(TAG, "checkSession: HTTP ${http.code} (not authenticated) -> LoggedOut")
                    _authState.value = AuthState.LoggedOut
                }
                else -> {
                    // Other statuses are treated as server faults the user may retry through.
                    Log.w(TAG, "checkSession: HTTP ${http.code} (server error) -> NetworkError")
                    _authState.value = AuthState.NetworkError(hasStoredCredential())
                }
            }
        } catch (e: Exception) {
            if (_authState.value != gate) return
            Log.w(TAG, "checkSession: ${e.javaClass.simpleName} (${e.message}) -> NetworkError")
            _authState.value = AuthState.NetworkError(hasStoredCredential())
        }
    }

    companion object {
        private const val TAG = "TermioAuthGate"
        /** Cold-launch `me()` round-trip cap (ms). */
        const val AUTH_GATE_TIMEOUT_MS = 20_000L
    }

    suspend fun login(username: String, password: String) {
        // Normalize to the lowercase slug the server stores.
        val slug = username.trim().lowercase()
        val login = relayApi.login(slug, password)
        // Enrollment runs before onIdentity. If it fails, the session is cleared and the error
        // propagates, so the owner, lastLogin and auth state are left untouched.
        enrollOrRollback()
        onIdentity(login)
    }

    suspend fun register(
        inviteCode: String,
        username: String,
        password: String,
        confirmPassword: String,
        passwordHint: String? = null,
        email: String? = null,
        displayName: String? = null,
    ) {
        val login = relayApi.register(
            inviteCode, username, password, confirmPassword, passwordHint, email, displayName,
        )
        enrollOrRollback()
        onIdentity(login)
    }

    /**
     * Public self-registration: email + password + confirmPassword only.
     */
    suspend fun registerPublic(email: String, password: String, confirmPassword: String) {
        // The email is trimmed but its case is kept, unlike the username in login.
        val login = relayApi.registerPublic(email.trim(), password, confirmPassword)
        enrollOrRollback()
        onIdentity(login)
    }

    suspend fun loginWithGoogle(idToken: String) {
        val login = relayApi.loginWithGoogle(idToken)
        enrollOrRollback()
        onIdentity(login)
    }

    /**
     * Enrolls the current device for a fresh session. A failed enrollment must
     * not leave a cookie that looks like a signed-in account, so the local
     * session is cleared before rethrowing. Cancellation is propagated as is.
     */
    private suspend fun enrollOrRollback() {
        try {
            relayApi.enrollCurrentDevice()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            relayApi.clearLocalSession()
            throw error
        }
    }

    // ── Password recovery / email sign-in / credential change ──

    suspend fun requestPasswordReset(email: String) {
        relayApi.requestPasswordReset(email)
    }

    suspend fun confirmPasswordReset(
        email: String,
        code: String,
        password: String,
        confirmPassword: String,
    ) {
        relayApi.confirmPasswordReset(email, code, password, confirmPassword)
    }

    suspend fun requestEmailCode(email: String) {
        relayApi.requestEmailCode(email)
    }

    /** Email-code sign-in establishes the same session as login. */
    suspend fun loginWithEmailCode(email: String, code: String) {
        val login = relayApi.loginWithEmailCode(email, code)
        enrollOrRollback()
        onIdentity(login)
    }

    /** Set or change a password. */
    suspend fun setPassword(password: String, confirmPassword: String, currentPassword: String? = null) {
        relayApi.setPassword(password, confirmPassword, currentPassword)
    }

    suspend fun logout() {
        // Drop to the login screen right away; a failing server logout is ignored.
        _authState.value = AuthState.LoggedOut
        _sessionExpired.value = false
        coordinator.reset()
        lastLogin = null

        runCatching { relayApi.logout() }
    }

    /**
     * Recover from a server rejection of an authenticated request (401/403):
     * reset account-scoped state, drop to LoggedOut and raise the
     * session-expired flag.
     */
    fun forceLogout() {
        // This is not suspend and makes no server call. Unlike logout, it raises sessionExpired so
        // the UI can tell a rejection apart from a user sign-out.
        coordinator.reset()
        lastLogin = null
        _authState.value = AuthState.LoggedOut
        _sessionExpired.value = true
    }

    /** Dismiss the session-expired banner (called after the user reads it). */
    fun clearSessionExpired() {
        _sessionExpired.value = false
    }

    /** Delete the account, clear the local data owner, and return to LoggedOut. */
    suspend fun deleteAccount() {
        // Delete the server account first; if that throws, local state is left untouched.
        relayApi.deleteAccount()
        // This is reached only after the server deletion returned without throwing.
        coordinator.reset()
        // The owner is cleared here but not in logout. After a logout the stored owner still
        // drives the account-switch check in onIdentity.
        localDataOwner.clear()
        lastLogin = null
        _authState.value = AuthState.LoggedOut
    }

    /**
     * Move to the verified identity. A change from a known, different previous
     * owner resets account-scoped state; otherwise only the bootstrap snapshot
     * is reset. Then records the owner, signs in and loads the bootstrap.
     */
    private suspend fun onIdentity(login: String) {
        // The persisted owner wins over the in-memory lastLogin. Example: owner "alice" and login
        // "bob" resets the coordinator. With no owner and no lastLogin, this is a first sign-in
        // and only the bootstrap snapshot is reset.
        val previous = localDataOwner.owner() ?: lastLogin
        if (previous != null && previous != login) {
            coordinator.reset()
        } else {
            // Not an account switch: clear the UI snapshot so bootstrap reads afresh.
            bootstrapStore.resetForAccountChange()
        }
        // Owner and lastLogin are recorded before LoggedIn is published, so a later identity check
        // compares against this login.
        lastLogin = login
        localDataOwner.setOwner(login)
        // A successful login clears the recovery banner (no-op after a manual dismiss).
        _sessionExpired.value = false
        _authState.value = AuthState.LoggedIn(login)
        // Runs only after LoggedIn is published, so the bootstrap loads under the new identity.
        bootstrapStore.load()
    }
}
