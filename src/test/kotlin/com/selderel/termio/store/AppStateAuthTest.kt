/*
 * Tests AppState's sign-in flow against a fake RelayApi that records the name of each call in
 * order, so the tests can assert the sequence AppState drives. The fake knows one account and
 * accepts only the password "secret". It answers me with a fixed name, approves enrollment and
 * reports a paired daemon; meFailure and enrollFailure make me or enroll throw instead. JUnit
 * builds a new instance for each test, so each test gets a fresh fake, coordinator, BootstrapStore
 * and AppState.
 */
package com.selderel.termio.store

import android.app.Application
import com.selderel.termio.model.BootstrapState
import com.selderel.termio.model.DeviceApproval
import com.selderel.termio.model.DeviceApprovalStatus
import com.selderel.termio.model.RoutingConfig
import com.selderel.termio.model.RoutingConfigLoad
import com.selderel.termio.model.TagPoolLoad
import com.selderel.termio.model.TmuxSourceListResponse
import com.selderel.termio.model.TmuxSourceSetResponse
import com.selderel.termio.network.RelayApi
import com.selderel.termio.network.RelayError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppStateAuthTest {
    /** A relay that knows one account; [meFailure] and [enrollFailure] stand for the relay's refusals. */
    private class Relay : RelayApi {
        /**
         * Each entry is a call's name, followed by the login name for login.
         */
        val calls = mutableListOf<String>()
        var meFailure: Exception? = null
        var enrollFailure: Exception? = null
        /**
         * Never updated: these tests read sign-in state from AppState alone.
         */
        override val currentLogin: StateFlow<String?> = MutableStateFlow(null)
        override suspend fun me(): String? { calls += "me"; meFailure?.let { throw it }; return "alice" }
        override suspend fun login(username: String, password: String): String {
            calls += "login $username"
            // Any other password is refused as the relay would refuse it, with a 401.
            if (password != "secret") throw RelayError.HttpStatus(401)
            return username
        }
        override suspend fun enrollCurrentDevice(): DeviceApproval {
            calls += "enroll"
            enrollFailure?.let { throw it }
            return DeviceApproval(DeviceApprovalStatus.APPROVED)
        }
        override suspend fun clearLocalSession() { calls += "clear" }
        override suspend fun bootstrap(platform: String): BootstrapState { calls += "bootstrap"; return BootstrapState(hasPairedDaemon = true) }
        override suspend fun logout() { calls += "logout" }
        override suspend fun loginWithGoogle(idToken: String): String = TODO()
        override suspend fun register(inviteCode: String, username: String, password: String, confirmPassword: String, passwordHint: String?, email: String?, displayName: String?): String = TODO()
        override suspend fun setPassword(password: String, confirmPassword: String, currentPassword: String?) = TODO()
        override suspend fun requestPasswordReset(email: String) = TODO()
        override suspend fun confirmPasswordReset(email: String, code: String, password: String, confirmPassword: String) = TODO()
        override suspend fun requestEmailCode(email: String) = TODO()
        override suspend fun loginWithEmailCode(email: String, code: String): String = TODO()
        override suspend fun registerPublic(email: String, password: String, confirmPassword: String): String = TODO()
        override suspend fun requestDeviceRecovery() = TODO()
        override suspend fun confirmDeviceRecovery(code: String): Long = TODO()
        override suspend fun completeDeviceRecovery() = TODO()
        override suspend fun checkForUpdate(channel: String): Int? = TODO()
        override suspend fun deleteAccount() = TODO()
        override suspend fun tmuxSourceList(daemonId: Int?): TmuxSourceListResponse = TODO()
        override suspend fun tmuxSourceSet(value: String, daemonId: Int?): TmuxSourceSetResponse = TODO()
        override suspend fun getRoutingConfig(project: String): RoutingConfigLoad = TODO()
        override suspend fun putRoutingConfig(project: String, config: RoutingConfig): Boolean = TODO()
        override suspend fun getTagPool(): TagPoolLoad = TODO()
    }

    private val relay = Relay()
    /**
     * The same coordinator is shared by the BootstrapStore and the AppState, linking account
     * resets between them.
     */
    private val coordinator = AccountResetCoordinator()
    private val bootstrap = BootstrapStore(relay, coordinator)
    private val appState = AppState(relay, bootstrap, coordinator)

    @Test
    fun loginEnrollsTheDeviceBeforeSigningInAndLoadsTheAccount() = runBlocking {
        appState.login("  Bob ", "secret")
        // The name is trimmed and lowercased before it is sent, and enrollment comes before
        // bootstrap.
        assertEquals(listOf("login bob", "enroll", "bootstrap"), relay.calls)
        assertEquals(AuthState.LoggedIn("bob"), appState.authState.value)
        assertEquals(BootstrapStore.Phase.LOADED, bootstrap.state.value.phase)
        assertTrue(bootstrap.state.value.hasPairedDaemon)
    }

    @Test
    fun refusedPasswordOrEnrollmentLeavesNoSignedInSession() = runBlocking {
        // The relay's 401 is rethrown to the caller, and the state stays Checking.
        assertEquals(RelayError.HttpStatus(401), runCatching { appState.login("bob", "wrong") }.exceptionOrNull())
        assertEquals(AuthState.Checking, appState.authState.value)

        relay.enrollFailure = RelayError.Message("device_limit_reached")
        assertEquals(relay.enrollFailure, runCatching { appState.login("bob", "secret") }.exceptionOrNull())
        // After a refused enrollment, the local session is cleared; the first "login bob" is from
        // the wrong-password attempt.
        assertEquals(listOf("login bob", "login bob", "enroll", "clear"), relay.calls)
        assertEquals(AuthState.Checking, appState.authState.value)
    }

    @Test
    fun sessionRejectedWith401LogsOutWhileOtherFailuresOfferRetry() = runBlocking {
        relay.meFailure = RelayError.HttpStatus(500)
        appState.checkSession()
        // A non-401 failure keeps the session and offers a retry.
        assertEquals(AuthState.NetworkError(true), appState.authState.value)

        relay.meFailure = null
        appState.checkSession()
        assertEquals(AuthState.LoggedIn("alice"), appState.authState.value)

        // A 401 on an authenticated call: account state is dropped and the banner raised.
        appState.forceLogout()
        // forceLogout signs out, raises the banner and resets the bootstrap state to LOADING.
        assertEquals(AuthState.LoggedOut, appState.authState.value)
        assertTrue(appState.sessionExpired.value)
        assertEquals(BootstrapStore.Phase.LOADING, bootstrap.state.value.phase)

        // New instances, so sessionExpired starts false and isn't left over from the forced logout
        // above.
        val fresh = AppState(relay, BootstrapStore(relay, AccountResetCoordinator()), AccountResetCoordinator())
        relay.meFailure = RelayError.HttpStatus(401)
        fresh.checkSession()
        assertEquals(AuthState.LoggedOut, fresh.authState.value)
        // A 401 from checkSession signs out quietly, without the banner that forceLogout raises.
        assertFalse(fresh.sessionExpired.value)
    }
}
