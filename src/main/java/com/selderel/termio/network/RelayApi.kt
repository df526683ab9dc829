package com.selderel.termio.network

import com.selderel.termio.model.AskUserQuestion
import com.selderel.termio.model.BootstrapState
import com.selderel.termio.model.DeviceApproval
import com.selderel.termio.model.RoutingConfig
import com.selderel.termio.model.RoutingConfigLoad
import com.selderel.termio.model.TagPoolLoad
import com.selderel.termio.model.TmuxSourceListResponse
import com.selderel.termio.model.TmuxSourceSetResponse

import kotlinx.coroutines.flow.StateFlow

/** Calls made to the relay backend. */
interface RelayApi {
    /** Currently-signed-in username, or null. */
    val currentLogin: StateFlow<String?>

    /**
     * Nullable result, unlike login() which returns a username or throws; callers must handle
     * null.
     */
    suspend fun me(): String?

    /** Returns the username on success. */
    suspend fun login(username: String, password: String): String

    /** Sign in with a Google `idToken`. Returns the username on success. */
    suspend fun loginWithGoogle(idToken: String): String

    /**
     * Both password and confirmPassword are passed through as given; failure may surface as
     * RegisterException with its status and code.
     */
    suspend fun register(
        inviteCode: String,
        username: String,
        password: String,
        confirmPassword: String,
        passwordHint: String?,
        email: String?,
        displayName: String?,
    ): String

    /**
     * platform defaults to "android"; overrides cannot declare their own default, so this value
     * applies to every implementation.
     */
    suspend fun bootstrap(platform: String = "android"): BootstrapState

    /**
     * currentPassword defaults to null, so callers may omit it.
     */
    suspend fun setPassword(
        password: String,
        confirmPassword: String,
        currentPassword: String? = null,
    )

    suspend fun requestPasswordReset(email: String)

    suspend fun confirmPasswordReset(
        email: String,
        code: String,
        password: String,
        confirmPassword: String,
    )

    suspend fun logout()

    /** Request a sign-in code for [email]. */
    suspend fun requestEmailCode(email: String)

    /** Verify the emailed code and return the username. */
    suspend fun loginWithEmailCode(email: String, code: String): String

    suspend fun registerPublic(email: String, password: String, confirmPassword: String): String

    suspend fun requestDeviceRecovery()

    suspend fun confirmDeviceRecovery(code: String): Long

    suspend fun completeDeviceRecovery()

    /**
     * channel defaults to "android", matching bootstrap's default platform.
     */
    suspend fun checkForUpdate(channel: String = "android"): Int?

    /** Permanently deletes the signed-in user's account. */
    suspend fun deleteAccount()

    /**
     * daemonId defaults to null; callers that omit it pass no daemon id.
     */
    suspend fun tmuxSourceList(daemonId: Int? = null): TmuxSourceListResponse

    /**
     * daemonId defaults to null, as in tmuxSourceList.
     */
    suspend fun tmuxSourceSet(value: String, daemonId: Int? = null): TmuxSourceSetResponse

    suspend fun enrollCurrentDevice(): DeviceApproval

    /** Fetch the routing config for [project]. */
    suspend fun getRoutingConfig(project: String): RoutingConfigLoad

    /** Write the routing config for [project]. */
    suspend fun putRoutingConfig(project: String, config: RoutingConfig): Boolean

    /** Fetch the tag pool. */
    suspend fun getTagPool(): TagPoolLoad

    suspend fun clearLocalSession()

    /**
     * Pending AskUserQuestion prompts for [paneId].
     *
     * Defaults to an empty list, so implementations don't have to override it.
     */
    suspend fun pendingAgentAsks(paneId: String): List<AskUserQuestion> = emptyList()
}
