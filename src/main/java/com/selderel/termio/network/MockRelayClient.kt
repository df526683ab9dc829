/*
 * Fake RelayApi that keeps all session state in memory and makes no network calls. Every sign-in
 * path except email-code login ends in signIn, which copies mockLogin and mockDeviceApproval into
 * the two StateFlows that observers watch; logout and clearLocalSession reset both flows to null.
 * The public vars are read at call time, so a test can change them between calls to alter later
 * results. Tmux source selection lives in the shared MockTmuxSourceState object rather than in
 * this instance, while routing config is held per instance until putRoutingConfig replaces it.
 */
package com.selderel.termio.network

import com.selderel.termio.model.BootstrapState
import com.selderel.termio.model.DeviceApproval
import com.selderel.termio.model.DeviceApprovalStatus
import com.selderel.termio.model.RoutingCatalog
import com.selderel.termio.model.RoutingConfig
import com.selderel.termio.model.RoutingConfigLoad
import com.selderel.termio.model.TagPoolLoad
import com.selderel.termio.model.TagRoutingClient
import com.selderel.termio.model.TmuxSourceCandidate
import com.selderel.termio.model.TmuxSourceListResponse
import com.selderel.termio.model.TmuxSourceSetResponse
import com.selderel.termio.ui.crews.MockTmuxSourceState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// In-memory RelayApi for mock sign-in. The public vars are seams tests can set
// to inject errors, delays and canned results.
class MockRelayClient(
    var hasPairedDaemon: Boolean = true,
    var isPro: Boolean = false,
    var mockLogin: String = "rex (mock)",
    var mockDeviceApproval: DeviceApproval? = null,
    var mockLatestAndroidBuild: Int? = null,
) : RelayApi {
    /**
     * Written by init, signIn, enrollCurrentDevice and completeDeviceRecovery, and set to null by
     * logout and clearLocalSession.
     */
    private val _deviceApproval = MutableStateFlow<DeviceApproval?>(null)
    val deviceApproval: StateFlow<DeviceApproval?> = _deviceApproval.asStateFlow()

    /**
     * Runs at construction, so later changes to mockDeviceApproval only reach the flow on the next
     * sign-in. MockTmuxSourceState is a single shared object, so building a new client resets the
     * tmux selection for every holder of an older one too.
     */
    init {
        _deviceApproval.value = mockDeviceApproval
        MockTmuxSourceState.current = "termio"
        MockTmuxSourceState.resetOverlay()
    }

    private val _currentLogin = MutableStateFlow<String?>(null)
    override val currentLogin: StateFlow<String?> = _currentLogin.asStateFlow()

    /**
     * When null, enrollCurrentDevice falls back to an APPROVED approval.
     */
    var mockEnrollResult: DeviceApproval? = null
    /**
     * Only putRoutingConfig sets this, and it takes precedence over mockRoutingConfigSeed.
     */
    private var mockRoutingConfig: RoutingConfig? = null
    var mockRoutingConfigSeed: RoutingConfig? = null
    var loginError: Throwable? = null
    var meError: Throwable? = null
    var meThrows: Boolean = false
    var enrollError: Throwable? = null
    var meDelayMs: Long = 0
    var bootstrapDelayMs: Long = 0

    override suspend fun getTagPool(): TagPoolLoad =
        TagPoolLoad(TagRoutingClient.fallback, true)

    /**
     * Of the sign-in methods, only login and loginWithGoogle check loginError; register and
     * registerPublic always succeed.
     */
    override suspend fun login(username: String, password: String): String {
        loginError?.let { throw it }
        return signIn()
    }

    override suspend fun register(
        inviteCode: String, username: String, password: String,
        confirmPassword: String, passwordHint: String?,
        email: String?, displayName: String?,
    ): String = signIn()

    override suspend fun registerPublic(
        email: String, password: String, confirmPassword: String,
    ): String = signIn()

    override suspend fun loginWithGoogle(idToken: String): String {
        loginError?.let { throw it }
        return signIn()
    }
    /**
     * Checks run in a fixed order: meError first, then the 401 from meThrows, then the delay.
     * Success also signs in, so a restore via me() fills currentLogin just as login does.
     */
    override suspend fun me(): String? {
        meError?.let { throw it }
        if (meThrows) throw RelayError.HttpStatus(401)
        if (meDelayMs > 0) kotlinx.coroutines.delay(meDelayMs)
        return signIn()
    }
    /**
     * Whatever is returned is also pushed into deviceApproval, so observers see the enrollment
     * outcome.
     */
    override suspend fun enrollCurrentDevice(): DeviceApproval {
        enrollError?.let { throw it }
        return (mockEnrollResult ?: DeviceApproval(DeviceApprovalStatus.APPROVED))
            .also { _deviceApproval.value = it }
    }

    override suspend fun requestDeviceRecovery() {}
    /**
     * Returns an expiry 24 hours ahead in epoch milliseconds: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    override suspend fun confirmDeviceRecovery(code: String): Long =
        System.currentTimeMillis() + 24L * 60 * 60 * 1000
    override suspend fun completeDeviceRecovery() {
        _deviceApproval.value = DeviceApproval(DeviceApprovalStatus.APPROVED)
    }

    override suspend fun clearLocalSession() {
        _currentLogin.value = null
        _deviceApproval.value = null
    }
    override suspend fun logout() {
        _currentLogin.value = null
        _deviceApproval.value = null
    }
    // Clears the mocked login.
    override suspend fun deleteAccount() {
        // Unlike logout, this leaves deviceApproval unchanged.
        _currentLogin.value = null
    }

    // No-op seams for the password-reset and email-code flows.
    override suspend fun requestPasswordReset(email: String) {}
    override suspend fun confirmPasswordReset(
        email: String, code: String, password: String, confirmPassword: String,
    ) {}
    override suspend fun requestEmailCode(email: String) {}
    /**
     * Publishes the email itself as the login, not mockLogin, and does not update deviceApproval.
     */
    override suspend fun loginWithEmailCode(email: String, code: String): String {
        _currentLogin.value = email
        return email
    }

    override suspend fun setPassword(password: String, confirmPassword: String, currentPassword: String?) {}

    override suspend fun bootstrap(platform: String): BootstrapState {
        if (bootstrapDelayMs > 0) kotlinx.coroutines.delay(bootstrapDelayMs)
        // daemonCount follows hasPairedDaemon, so it is 1 or 0.
        return BootstrapState(
            isPro = isPro,
            hasPairedDaemon = hasPairedDaemon,
            daemonCount = if (hasPairedDaemon) 1 else 0,
        )
    }

    // Fixed tmux-source candidates for the crews preview.
    private val mockTmuxCandidates = listOf(
        TmuxSourceCandidate("termio", "termio", 3),
        TmuxSourceCandidate("default", "default", 5),
        TmuxSourceCandidate("named:work", "named:work", 1),
    )

    /**
     * daemonId is ignored; every daemon reports the same candidates.
     */
    override suspend fun tmuxSourceList(daemonId: Int?): TmuxSourceListResponse = TmuxSourceListResponse(
        ok = true,
        current = MockTmuxSourceState.current,
        candidates = mockTmuxCandidates,
    )

    override suspend fun tmuxSourceSet(value: String, daemonId: Int?): TmuxSourceSetResponse {
        // Any value is stored, even one not among the candidates, and it is reported as applied
        // live.
        MockTmuxSourceState.current = value
        return TmuxSourceSetResponse(ok = true, current = value, applied = "live", fellBack = false)
    }

    // In-memory seed/save seams for routing config.
    override suspend fun getRoutingConfig(project: String): RoutingConfigLoad {
        // Precedence example: if there is no saved config and no seed, defaults for the given
        // project are returned. After a put, the saved config is returned for every project name.
        val config = mockRoutingConfig ?: mockRoutingConfigSeed ?: RoutingConfig.defaults(project)
        return RoutingConfigLoad(config, RoutingCatalog.fallback)
    }

    override suspend fun putRoutingConfig(project: String, config: RoutingConfig): Boolean {
        mockRoutingConfig = config
        return true
    }

    override suspend fun checkForUpdate(channel: String): Int? = mockLatestAndroidBuild

    private fun signIn(): String {
        _currentLogin.value = mockLogin
        _deviceApproval.value = mockDeviceApproval
        return mockLogin
    }
}
