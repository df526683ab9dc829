/*
 * Collects the server's REST paths as string constants and turns them into complete OkHttp HttpUrl
 * values against a base URL the caller supplies. Most builders start from the private path helper,
 * which appends a constant's segments after any path the base already has. They then add query
 * parameters, most of them only when the matching optional argument is non-null.
 * pendingAgentAsksUrl replaces the base path rather than appending to it. The object keeps no
 * mutable state, so any builder can be called in any order and from any thread.
 */
package com.selderel.termio.network

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Every function returns a new HttpUrl and reads base only through newBuilder. HttpUrl is
 * immutable, so one parsed base can be shared across all calls.
 */
object Endpoints {
    /**
     * Each constant is a slash-led relative path; simple or a dedicated builder splits it into
     * segments and appends them to a base.
     */
    const val health = "/api/health"
    const val plans = "/api/plans"
    const val tagPool = "/api/tag-pool"
    const val sessions = "/api/sessions"
    const val sessionsStream = "/api/sessions/stream"
    const val panes = "/api/panes"
    const val windowResize = "/api/window/resize"
    const val paneList = "/api/pane-list"
    const val tmuxSource = "/api/tmux-source"
    const val paneStatus = "/api/pane-status"
    const val paneStatusDismiss = "/api/pane-status/dismiss"
    const val stream = "/api/stream"
    const val conversation = "/api/conversation"
    const val send = "/api/send"
    const val sendKey = "/api/send-key"
    const val sendStatus = "/api/send-status"
    const val connectedMac = "/api/connected-mac"
    const val messages = "/api/messages"
    const val messagesBefore = "/api/messages/before"
    const val messagesExport = "/api/messages/export"
    const val paneSnapshot = "/api/pane/snapshot"
    const val paneSnapshotStream = "/api/pane/snapshot-stream"
    const val terminalAttach = "/api/terminal/attach"
    const val pendingAgentAsks = "/api/agent-asks/pending"
    const val answerPopup = "/api/answer-popup"
    const val spawnAgent = "/api/spawn-agent"
    const val tasks = "/api/tasks"
    const val routingConfig = "/api/routing-config"
    const val connectionHealth = "/api/connection/health"
    const val connectionPing = "/api/connection/ping"
    const val connectionPong = "/api/connection/pong"
    const val notifications = "/api/notifications"
    const val notificationsClear = "/api/notifications/clear"
    const val notificationsRead = "/api/notifications/read"
    const val filesInbox = "/api/files/inbox"
    const val filesUpload = "/api/files/upload"
    const val grantsRequest = "/api/grants/request"
    const val grantsStatus = "/api/grants/status"
    const val telemetryEvents = "/api/telemetry/events"
    const val devices = "/api/devices"

    /**
     * encodedPath replaces the base's whole path instead of appending to it. A base whose path is
     * /prefix yields /api/agent-asks/pending?paneId=…, while the path-based builders would keep
     * /prefix in front.
     */
    fun pendingAgentAsksUrl(base: HttpUrl, paneId: String): HttpUrl = base.newBuilder()
        .encodedPath(pendingAgentAsks)
        .addQueryParameter("paneId", paneId)
        .build()

    /**
     * id is added as one encoded segment, so a slash inside it becomes %2F and cannot create extra
     * segments; the result is /api/tasks/{id}.
     */
    fun taskByIdUrl(base: HttpUrl, id: String): HttpUrl = path(base, tasks).addPathSegment(id).build()

    /**
     * Both filters are fixed, so this URL always asks for scope=active and type=demand and nothing
     * else.
     */
    fun tasksBoardUrl(base: HttpUrl): HttpUrl = path(base, tasks)
        .addQueryParameter("scope", "active")
        .addQueryParameter("type", "demand")
        .build()

    /**
     * Builds /api/tasks/{id}/events; id is encoded the same way as in taskByIdUrl.
     */
    fun taskEventsUrl(base: HttpUrl, id: String): HttpUrl =
        path(base, tasks).addPathSegment(id).addPathSegment("events").build()

    /**
     * Uses the same path as taskByIdUrl and adds include=children.
     */
    fun taskDetailUrl(base: HttpUrl, id: String): HttpUrl =
        path(base, tasks).addPathSegment(id).addQueryParameter("include", "children").build()

    fun routingConfigUrl(base: HttpUrl, project: String): HttpUrl =
        path(base, routingConfig).addQueryParameter("project", project).build()

    /**
     * daemonId is optional: panesUrl(base, 3) gives /api/panes?daemonId=3, and a null daemonId
     * gives bare /api/panes.
     */
    fun panesUrl(base: HttpUrl, daemonId: Int? = null): HttpUrl = path(base, panes)
        .apply { if (daemonId != null) addQueryParameter("daemonId", daemonId.toString()) }
        .build()

    /**
     * Applies the same optional daemonId rule as panesUrl; the three builders below do the same on
     * their own paths.
     */
    fun paneListUrl(base: HttpUrl, daemonId: Int? = null): HttpUrl = path(base, paneList)
        .apply { if (daemonId != null) addQueryParameter("daemonId", daemonId.toString()) }
        .build()

    fun tmuxSourceUrl(base: HttpUrl, daemonId: Int? = null): HttpUrl = path(base, tmuxSource)
        .apply { if (daemonId != null) addQueryParameter("daemonId", daemonId.toString()) }
        .build()

    fun sessionsUrl(base: HttpUrl, daemonId: Int? = null): HttpUrl = path(base, sessions)
        .apply { if (daemonId != null) addQueryParameter("daemonId", daemonId.toString()) }
        .build()

    fun sessionsStreamUrl(base: HttpUrl, daemonId: Int? = null): HttpUrl = path(base, sessionsStream)
        .apply { if (daemonId != null) addQueryParameter("daemonId", daemonId.toString()) }
        .build()

    fun paneStatusUrl(base: HttpUrl, paneId: String): HttpUrl = path(base, paneStatus)
        .addQueryParameter("paneId", paneId)
        .build()

    /**
     * Asks for every pane instead of one paneId, with all=1 and access_contract=2 fixed.
     */
    fun paneStatusAllUrl(base: HttpUrl): HttpUrl = path(base, paneStatus)
        .addQueryParameter("all", "1")
        .addQueryParameter("access_contract", "2")
        .build()

    fun streamUrl(base: HttpUrl, paneId: String): HttpUrl = path(base, stream)
        .addQueryParameter("paneId", paneId)
        .build()

    /**
     * paneId is always sent, while limit and daemonId are added only when non-null, in that order.
     * For example, conversationUrl(base, "p", daemonId = 2) gives ?paneId=p&daemonId=2 with no
     * limit.
     */
    fun conversationUrl(base: HttpUrl, paneId: String, limit: Int? = null, daemonId: Int? = null): HttpUrl = path(base, conversation)
        .addQueryParameter("paneId", paneId)
        .apply {
            if (limit != null) addQueryParameter("limit", limit.toString())
            if (daemonId != null) addQueryParameter("daemonId", daemonId.toString())
        }
        .build()

    /**
     * The query key is entry_uuid in snake case, unlike the camelCase keys used elsewhere in this
     * object.
     */
    fun sendStatusUrl(base: HttpUrl, entryUuid: String): HttpUrl = path(base, sendStatus)
        .addQueryParameter("entry_uuid", entryUuid)
        .build()

    /**
     * All three parameters are always sent, with the Long and Int values written as plain decimal
     * strings.
     */
    fun messagesUrl(base: HttpUrl, paneId: String, sinceMs: Long, limit: Int): HttpUrl = path(base, messages)
        .addQueryParameter("paneId", paneId)
        .addQueryParameter("sinceMs", sinceMs.toString())
        .addQueryParameter("limit", limit.toString())
        .build()

    /**
     * This is the mirror of messagesUrl, with beforeMs in place of sinceMs on the messagesBefore
     * path.
     */
    fun messagesBeforeUrl(base: HttpUrl, paneId: String, beforeMs: Long, limit: Int): HttpUrl = path(base, messagesBefore)
        .addQueryParameter("paneId", paneId)
        .addQueryParameter("beforeMs", beforeMs.toString())
        .addQueryParameter("limit", limit.toString())
        .build()

    /**
     * Unlike messagesUrl, no paneId is sent, so the request is not tied to one pane.
     */
    fun exportMessagesUrl(base: HttpUrl, sinceMs: Long, limit: Int): HttpUrl = path(base, messagesExport)
        .addQueryParameter("sinceMs", sinceMs.toString())
        .addQueryParameter("limit", limit.toString())
        .build()

    fun paneSnapshotUrl(base: HttpUrl, paneId: String, daemonId: Int? = null): HttpUrl = path(base, paneSnapshot)
        .addQueryParameter("paneId", paneId)
        .apply { if (daemonId != null) addQueryParameter("daemonId", daemonId.toString()) }
        .build()

    /**
     * sinceSeq and daemonId are appended only when non-null, after the mandatory paneId.
     */
    fun paneSnapshotStreamUrl(base: HttpUrl, paneId: String, sinceSeq: Int? = null, daemonId: Int? = null): HttpUrl = path(base, paneSnapshotStream)
        .addQueryParameter("paneId", paneId)
        .apply {
            if (sinceSeq != null) addQueryParameter("sinceSeq", sinceSeq.toString())
            if (daemonId != null) addQueryParameter("daemonId", daemonId.toString())
        }
        .build()

    const val uploadImage = "/api/upload-image"
    const val uploadFile = "/api/upload-file"
    const val inboxThreads = "/api/inbox/threads"
    const val inboxThreadsArchive = "/api/inbox/threads/archive"
    const val inboxStream = "/api/inbox/stream"

    const val stopAgent = "/api/stop-agent"

    /**
     * limit defaults to 50 and is always sent. before and after are truncated to whole numbers, so
     * 12.7 is sent as "12".
     */
    fun inboxMessagesUrl(base: HttpUrl, slug: String, before: Double? = null, limit: Int = 50, after: Double? = null): HttpUrl =
        path(base, inboxThreads)
            .addPathSegment(slug)
            .addPathSegment("messages")
            .addQueryParameter("limit", limit.toString())
            .apply {
                // Double.toLong truncates toward zero, turns NaN into 0 and clamps values outside
                // the Long range to Long.MIN_VALUE or Long.MAX_VALUE.
                if (before != null) addQueryParameter("before", before.toLong().toString())
                if (after != null) addQueryParameter("after", after.toLong().toString())
            }
            .build()

    /**
     * Builds /api/inbox/threads/{slug}/read; the next two lines build the reply path and the bare
     * thread path.
     */
    fun inboxReadUrl(base: HttpUrl, slug: String): HttpUrl = path(base, inboxThreads).addPathSegment(slug).addPathSegment("read").build()
    fun inboxReplyUrl(base: HttpUrl, slug: String): HttpUrl = path(base, inboxThreads).addPathSegment(slug).addPathSegment("reply").build()
    fun inboxThreadUrl(base: HttpUrl, slug: String): HttpUrl = path(base, inboxThreads).addPathSegment(slug).build()

    /**
     * paneId and mode are always sent; every other argument adds a query parameter only under its
     * own condition below.
     */
    fun terminalAttachUrl(
        base: HttpUrl,
        paneId: String,
        cols: Int?,
        rows: Int?,
        mode: String = "takeover",
        force: Boolean = false,
        daemonId: Int? = null,
        historyLimit: Int? = null,
        open: Boolean? = null,
        openId: String? = null,
        tapAtMonotonicMs: Long? = null,
        clientBuild: String? = null,
        clientTapAtUtc: String? = null,
        openReason: String? = null,
        parentOpenId: String? = null,
    ): HttpUrl = path(base, terminalAttach)
        .apply {
            addQueryParameter("paneId", paneId)
            if (cols != null) addQueryParameter("cols", cols.toString())
            if (rows != null) addQueryParameter("rows", rows.toString())
            // Any mode other than "owned" is sent as "takeover", so a value such as "view"
            // silently becomes takeover.
            addQueryParameter("mode", if (mode == "owned") "owned" else "takeover")
            // open has three states: null omits the parameter, true sends "1" and false sends "0".
            if (open != null) addQueryParameter("open", if (open) "1" else "0")
            // force is sent only when true; false leaves it out rather than sending "0".
            if (force) addQueryParameter("force", "1")
            if (daemonId != null) addQueryParameter("daemonId", daemonId.toString())
            if (historyLimit != null) addQueryParameter("historyLimit", historyLimit.toString())
            // Open-tracking params are sent only when openId, tap time and build are all present.
            if (openId != null && tapAtMonotonicMs != null && clientBuild != null) {
                addQueryParameter("openId", openId)
                addQueryParameter("tapAtMonotonicMs", tapAtMonotonicMs.toString())
                addQueryParameter("clientBuild", clientBuild)
                // The platform value is hard-coded and is sent only inside this gated block.
                addQueryParameter("clientPlatform", "android")
                // clientTapAtUtc, openReason and parentOpenId are dropped whenever the gate above
                // fails, even if the caller supplies them.
                if (clientTapAtUtc != null) {
                    addQueryParameter("clientTapAtUtc", clientTapAtUtc)
                }
                if (openReason != null) addQueryParameter("openReason", openReason)
                if (parentOpenId != null) addQueryParameter("parentOpenId", parentOpenId)
            }
        }
        .build()

    // Bootstrap / feature flags.
    const val bootstrap = "/api/bootstrap"
    const val featureFlags = "/api/feature-flags"

    /**
     * platform is passed through unchanged as the platform query value.
     */
    fun bootstrapUrl(base: HttpUrl, platform: String): HttpUrl =
        path(base, bootstrap).addQueryParameter("platform", platform).build()

    fun featureFlagsUrl(base: HttpUrl, platform: String): HttpUrl =
        path(base, featureFlags).addQueryParameter("platform", platform).build()

    const val image = "/api/image"
    /**
     * daemonPath goes into a query value rather than into path segments, so its slashes are
     * encoded into the value and do not extend the URL path.
     */
    fun imageUrl(base: HttpUrl, daemonPath: String): HttpUrl = path(base, image)
        .addQueryParameter("path", daemonPath)
        .build()

    /**
     * Appends the segments api, files and token directly instead of using path, giving
     * /api/files/{token} after any existing base path.
     */
    fun fileDownloadUrl(base: HttpUrl, token: String): HttpUrl = base.newBuilder()
        .addPathSegment("api").addPathSegment("files").addPathSegment(token).build()

    /**
     * Builds the download URL first and then adds variant=thumb, so both URLs always share the
     * same path.
     */
    fun fileThumbnailUrl(base: HttpUrl, token: String): HttpUrl =
        fileDownloadUrl(base, token).newBuilder().addQueryParameter("variant", "thumb").build()

    // Auth / Account.
    const val authEmailCodeRequest = "/api/auth/email-code/request"
    const val authEmailCodeConfirm = "/api/auth/email-code/confirm"
    const val authEmailLogin = "/api/auth/login"
    const val authGoogleLogin = "/api/auth/google"
    const val authRegister = "/api/auth/register"
    const val authRegisterPublic = "/api/auth/register-public"
    const val authLogout = "/api/auth/logout"
    const val authMe = "/api/auth/me"
    const val authPassword = "/api/auth/password"
    const val authPasswordResetRequest = "/api/auth/password-reset/request"
    const val authPasswordResetConfirm = "/api/auth/password-reset/confirm"
    const val account = "/api/account"
    const val accountPrefs = "/api/account/prefs"
    const val accountAppearance = "/api/account/appearance"

    // Daemon pairing + status + tunnels + diagnostics.
    const val daemons = "/api/daemons"
    const val daemonPairCodeInit = "/api/daemons/pair-code-init"
    const val daemonPairInit = "/api/daemons/pair-init"
    const val daemonPairQRClaim = "/api/daemons/pair-qr-claim"
    const val daemonPairTokenStatus = "/api/daemons/pair-token-status"
    const val devicesStatus = "/api/devices/status"
    const val tunnels = "/api/tunnels"
    const val diagnostics = "/api/diagnostics"

    /**
     * slug becomes one encoded segment after /api/tunnels.
     */
    fun tunnelSlugUrl(base: HttpUrl, slug: String): HttpUrl =
        path(base, tunnels).addPathSegment(slug).build()

    /**
     * The pairing token travels as a query value, not as a path segment.
     */
    fun daemonPairTokenStatusUrl(base: HttpUrl, token: String): HttpUrl =
        path(base, daemonPairTokenStatus).addQueryParameter("token", token).build()

    // Plan, payments, feedback.
    const val subscriptionMe = "/api/subscription/me"
    const val feedback = "/api/feedback"
    const val iapVerify = "/api/iap/verify"
    const val stripeMobileIntent = "/api/payment/stripe/mobile-intent"
    const val accountEntitlement = "/api/me/entitlement"
    const val deviceToken = "/api/device-token"
    const val entitlementNoticeSeen = "/api/me/entitlement/notice-seen"
    // Device enrollment, pairing approval and recovery.
    const val devicesEnroll = "/api/devices/enroll"
    const val devicePairingApprove = "/api/devices/pairing/approve"
    const val deviceRecoveryRequest = "/api/devices/recovery/request"
    const val deviceRecoveryConfirm = "/api/devices/recovery/confirm"
    const val deviceRecoveryComplete = "/api/devices/recovery/complete"
    // Crew lifecycle.
    const val crewCreate = "/api/crew/create"
    const val crewComplete = "/api/crew/complete"
    const val crewBind = "/api/crew/bind"
    const val crewRename = "/api/crew/rename"
    const val crewAssign = "/api/crew/assign"
    const val crewAddCoworker = "/api/crew/add-coworker"
    const val crewRemoveMember = "/api/crew/remove-member"
    const val crewDisband = "/api/crew/disband"
    const val crewSetModel = "/api/crew/set-model"
    const val crewReprime = "/api/crew/reprime"
    const val crewRestoreManager = "/api/crew/restore-manager"
    const val crewModelCatalog = "/api/crew/model-catalog"
    const val agentGroupCreate = "/api/agent-group/create"
    const val agentGroupAdd = "/api/agent-group/add"

    // Plans in the requested language.
    fun plansUrl(base: HttpUrl, language: String): HttpUrl =
        path(base, plans).addQueryParameter("lang", language).build()

    const val paneKill = "/api/pane/kill"
    const val paneFocus = "/api/pane/focus"

    /**
     * Serves any constant that needs no query parameters, such as simple(base, health) giving
     * /api/health appended to the base path.
     */
    fun simple(base: HttpUrl, relativePath: String): HttpUrl = path(base, relativePath).build()

    /**
     * toHttpUrl throws IllegalArgumentException for malformed input or for any scheme other than
     * http or https.
     */
    fun parseBase(raw: String): HttpUrl = raw.toHttpUrl()

    // Appends each non-empty segment of a slash-separated path to the base URL.
    private fun path(base: HttpUrl, p: String): HttpUrl.Builder {
        // newBuilder starts from the base's scheme, host, port, path and query, so these segments
        // are appended after the existing path.
        val builder = base.newBuilder()
        // trim then split drops the leading and trailing slashes. "//a//b/" yields the segments a
        // and b, while "" or "/" yields a single empty string and adds nothing.
        for (segment in p.trim('/').split('/')) {
            if (segment.isNotEmpty()) {
                // When the base path ends in "/", OkHttp fills that trailing empty segment instead
                // of adding a double slash.
                builder.addPathSegment(segment)
            }
        }
        return builder
    }
}
