/*
 * Wraps the relay server's HTTP API: REST calls, server-sent event streams, and the OkHttp clients
 * used for terminal WebSockets. Most REST methods build a Request through get, inboxGet, postJson,
 * postEmpty or a hand-built builder ending in withAuth. They run it through call, which executes
 * on the IO dispatcher and lets executeRelayCall clear the session on a 401, then check the status
 * with ResponseMapping and decode the body with termioJson. Session state lives in tokenStore and
 * the _deviceApproval flow: sign-in paths fill both through saveAuth, me and the device calls
 * update approval, and logout, deleteAccount and clearLocalSession reset both. Streams go through
 * sseClient, and crew endpoints through crewCall, which also rejects an ok:false body.
 */
package com.selderel.termio.network

import com.selderel.termio.model.AccountDevice
import com.selderel.termio.model.AccountDevicesResponse
import com.selderel.termio.model.AccountEntitlement
import com.selderel.termio.model.AccountPrefsEnvelope
import com.selderel.termio.model.AccountPrefsPush
import com.selderel.termio.model.AccountPrefsRemote
import com.selderel.termio.model.AgentModelOption
import com.selderel.termio.model.AppearanceEnvelope
import com.selderel.termio.model.AppearanceSettings
import com.selderel.termio.model.AskUserQuestion
import com.selderel.termio.model.AuthResponse
import com.selderel.termio.model.BootstrapState
import com.selderel.termio.model.ConnectedMacInfo
import com.selderel.termio.model.ConnectionHealth
import com.selderel.termio.model.ConversationStreamEvent
import com.selderel.termio.model.ConversationStreamEventSerializer
import com.selderel.termio.model.DaemonControlFrame
import com.selderel.termio.model.DaemonEntry
import com.selderel.termio.model.DaemonPortsResponse
import com.selderel.termio.model.DeviceApproval
import com.selderel.termio.model.DeviceApprovalStatus
import com.selderel.termio.model.FileIncomingEvent
import com.selderel.termio.model.InboxMessage
import com.selderel.termio.model.InboxThread
import com.selderel.termio.model.OkResponse
import com.selderel.termio.model.PairCodeResult
import com.selderel.termio.model.PairInitResult
import com.selderel.termio.model.PairQRClaimResult
import com.selderel.termio.model.PairTokenStatusResult
import com.selderel.termio.model.PaneEntry
import com.selderel.termio.model.PaneStatusUpdate
import com.selderel.termio.model.PlanTable
import com.selderel.termio.model.PlatformNotification
import com.selderel.termio.model.RemoteMessage
import com.selderel.termio.model.RoutingCatalog
import com.selderel.termio.model.RoutingConfig
import com.selderel.termio.model.RoutingConfigEnvelope
import com.selderel.termio.model.RoutingConfigLoad
import com.selderel.termio.model.SessionsBoard
import com.selderel.termio.model.SnapshotStreamEvent
import com.selderel.termio.model.StripeMobileIntent
import com.selderel.termio.model.SubscriptionStatus
import com.selderel.termio.model.TagPoolEnvelope
import com.selderel.termio.model.TagPoolLoad
import com.selderel.termio.model.TargetGrantResponse
import com.selderel.termio.model.TaskEvent
import com.selderel.termio.model.TaskEventsEnvelope
import com.selderel.termio.model.TaskItem
import com.selderel.termio.model.TasksEnvelope
import com.selderel.termio.model.TmuxSourceListResponse
import com.selderel.termio.model.TmuxSourceSetResponse
import com.selderel.termio.model.TunnelEntry
import com.selderel.termio.model.WindowResizeResult
import com.selderel.termio.model.termioJson
import com.selderel.termio.push.PushRegistration
import com.selderel.termio.security.DevicePairingSigner
import com.selderel.termio.store.AuthTokenStore
import com.selderel.termio.store.ClientDeviceIdStore
import com.selderel.termio.store.PairingCodeStore
import com.selderel.termio.telemetry.FileSendTelemetry
import android.os.Build
import android.util.Base64
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * Parses an initial snapshot payload. A JSON object with a `content` field yields
 * that content plus its optional `seq` and `cols`; anything else (unparseable or
 * without `content`) is taken as the raw payload, with no seq/cols.
 */
fun parseSnapshotInitial(data: String): SnapshotInitial {
    // runCatching covers both text that is not JSON and valid JSON that is not an object, since
    // jsonObject throws for arrays and primitives. Either case lands in the raw-payload branch
    // below.
    val obj = runCatching { termioJson.parseToJsonElement(data).jsonObject }.getOrNull()
    // An object without content is treated as raw too: the body {"seq":3} comes back as content
    // {"seq":3} with seq null, not as an empty snapshot. cols is not passed on this path.
    if (obj == null || obj["content"] == null) return SnapshotInitial(content = data, seq = null)
    // Example: {"content":"ab","seq":7} yields content ab, seq 7 and cols null. A content that is
    // JSON null gives an empty string rather than the raw text, and a seq or cols that is absent
    // or not an integer becomes null.
    return SnapshotInitial(
        content = obj["content"]!!.jsonPrimitive.contentOrNull ?: "",
        seq = obj["seq"]?.jsonPrimitive?.intOrNull,
        cols = obj["cols"]?.jsonPrimitive?.intOrNull,
    )
}

// Client for the Termio relay server's REST, server-sent event and terminal WebSocket APIs.
class RelayClient(
    val baseUrl: HttpUrl,
    internal val tokenStore: AuthTokenStore,
    private val restClient: OkHttpClient = defaultRestClient(),
    clientDeviceIdStore: ClientDeviceIdStore? = null,
    private val pairingSigner: DevicePairingSigner? = null,
    private val pairingCodeStore: PairingCodeStore = PairingCodeStore.inMemory(),
) : RelayApi {

    /**
     * Run when a 401 clears the current session. It is called from REST calls through
     * executeRelayCall, from restoreManager, and from the SSE client's rejection hook. Each of
     * those lambdas reads the property when the 401 arrives, so reassigning it also affects
     * requests already in flight.
     */
    var onUnauthorized: () -> Unit = {}

    /**
     * Alias of restClient. It is call's default client and is used directly by checkForUpdate,
     * pingConnection and downloadFile, so all of them share restClient's timeouts.
     */
    private val client: OkHttpClient get() = restClient
    /**
     * With no injected store, the companion's testDeviceIdStore supplies one. deviceId, the
     * enrollment fields and the pairing proof all read from whichever store is chosen here.
     */
    private val deviceIdStore: ClientDeviceIdStore = clientDeviceIdStore ?: testDeviceIdStore()

    /**
     * Read straight from tokenStore. This class changes it only through tokenStore calls such as
     * save and clear.
     */
    override val currentLogin: StateFlow<String?> get() = tokenStore.currentLogin
    /**
     * Null means no known approval state. Written by saveAuth, me, retainPairingCode and
     * completeDeviceRecovery, and reset to null by clearLocalSession, logout and deleteAccount.
     */
    private val _deviceApproval = MutableStateFlow<DeviceApproval?>(null)
    val deviceApproval: StateFlow<DeviceApproval?> = _deviceApproval.asStateFlow()

    /**
     * Copies restClient's settings but sets call and read timeouts to 0, which OkHttp treats as no
     * limit, so a long-lived stream is not cut off. It receives authHeaders as a function, so it
     * can read the token current at each use. A rejection clears the session only if that exact
     * token is still stored, matching executeRelayCall.
     */
    val sseClient: SSEClient = SSEClient(
        restClient.newBuilder()
            .callTimeout(0, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .build(),
        ::authHeaders,
        termioJson,
        { token ->
            tokenStore.clearIfCurrent(token) { onUnauthorized() }
        },
    )

    /**
     * Built lazily from restClient with 6 s call and read limits, used only by sendStatus so a
     * delivery-status poll gives up quickly. newBuilder keeps restClient's connection pool and
     * dispatcher.
     */
    private val sendStatusClient: OkHttpClient by lazy {
        restClient.newBuilder()
            .callTimeout(6, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .build()
    }
    /** Dedicated socket client for terminal WebSocket IO. */
    val terminalWsClient: OkHttpClient by lazy {
        // No call or read limit, so an idle terminal socket stays open. Instead OkHttp sends a
        // WebSocket ping every 20 s and fails the socket when the matching pong does not come
        // back.
        restClient.newBuilder()
            .callTimeout(0, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Set by each fetchTasks call from meta.truncated; false when meta or the flag is absent. Read
     * it after fetchTasks returns, because the next call overwrites it.
     */
    var lastTasksFeedTruncated: Boolean = false
        private set

    fun deviceId(): String = deviceIdStore.deviceId()

    /**
     * Reads tokenStore.token() on every call, so each request picks up a token saved after this
     * client was created. The SSE client and SseAuthHeaders use the same function, so all channels
     * send matching credentials.
     */
    internal fun authHeaders(): Map<String, String> =
        TermioAuthHeaders.forJwt(tokenStore.token())

    fun terminalAuthHeaders(): Map<String, String> = authHeaders()

    /**
     * Request.Builder.header replaces any value already set under the same name. Because withAuth
     * comes last in every builder chain here, the auth headers win over earlier headers with the
     * same name.
     */
    private fun Request.Builder.withAuth(): Request.Builder = apply {
        // Attach the auth headers for the current token.
        authHeaders().forEach { (name, value) -> header(name, value) }
    }
    /**
     * Every REST helper funnels through here. callClient lets sendStatus swap in its short-timeout
     * client while keeping the same 401 handling and the same (status, body) result shape.
     */
    private suspend fun call(
        request: Request,
        // Let auth-entry calls take the response instead of signing the user out.
        skipAuthExpiry: Boolean = false,
        callClient: OkHttpClient = client,
    ): Pair<Int, String> = withContext(Dispatchers.IO) {
        // execute() blocks, which is why it runs inside the IO context. Network failures propagate
        // as exceptions rather than a status pair.
        // A rejected token is reported unless the route handles that response itself; a 401 to a
        // request that carried no token, or a replaced one, signs nobody out.
        executeRelayCall(callClient, request, skipAuthExpiry)
    }

    /**
     * Plain authenticated GET with no body; most read endpoints below build their request with it.
     */
    private fun get(url: HttpUrl): Request = Request.Builder().url(url).withAuth().build()

    /**
     * Inbox reads send INBOX_CAPABILITY_HEADERS, the same map inboxStream passes to the SSE
     * client, so REST and stream reads of the inbox announce the same capabilities.
     */
    private fun inboxGet(url: HttpUrl): Request = Request.Builder()
        .url(url)
        .apply { INBOX_CAPABILITY_HEADERS.forEach { (name, value) -> header(name, value) } }
        .withAuth()
        .build()

    /**
     * Serializes with the shared termioJson config and sends as UTF-8 JSON. An empty builder
     * produces the body {}.
     */
    private fun postJson(url: HttpUrl, body: JsonObject): Request {
        val payload = termioJson.encodeToString(JsonObject.serializer(), body)
            .toRequestBody(JSON_MEDIA)
        return Request.Builder().url(url).post(payload).withAuth().build()
    }

    /**
     * OkHttp needs a body for POST, so action endpoints without a payload get a zero-length body
     * with no content type.
     */
    private fun postEmpty(url: HttpUrl): Request =
        Request.Builder().url(url).post(ByteArray(0).toRequestBody(null)).withAuth().build()

    /**
     * Returns the displayed login produced by saveAuth, which also stores the token and user id
     * and publishes the device status from the reply.
     */
    override suspend fun login(username: String, password: String): String {
        val body = buildJsonObject {
            put("username", username)
            put("password", password)
            // The same device fields are sent by login, register, registerPublic, loginWithGoogle
            // and enrollDevice; loginWithEmailCode sends none.
            putDeviceEnrollmentFields(this)
        }
        val request = postJson(Endpoints.simple(baseUrl, "/api/auth/login"), body)
        // A rejected login must not trigger the signed-out handler.
        val (status, data) = call(request, skipAuthExpiry = true)
        // saveAuth runs only after assertOK accepts the status, so a failed login leaves the
        // stored session as it was.
        ResponseMapping.assertOK(status, data)
        return saveAuth(data)
    }

    override suspend fun register(
        inviteCode: String,
        username: String,
        password: String,
        confirmPassword: String,
        passwordHint: String?,
        email: String?,
        displayName: String?,
    ): String {
        val body = buildJsonObject {
            put("invite_code", inviteCode)
            put("username", username)
            put("password", password)
            put("confirm_password", confirmPassword)
            // Optional fields are sent only when filled in.
            if (!email.isNullOrEmpty()) put("email", email)
            if (!passwordHint.isNullOrEmpty()) put("password_hint", passwordHint)
            if (!displayName.isNullOrEmpty()) put("display_name", displayName)
            putDeviceEnrollmentFields(this)
        }
        val request = postJson(Endpoints.simple(baseUrl, "/api/auth/register"), body)
        val (status, data) = call(request, skipAuthExpiry = true)
        // Registration failures become RegisterException built from the body's error field,
        // instead of the generic status check the other calls use.
        if (status !in 200..299) throw registerError(status, data)
        return saveAuth(data)
    }

    override suspend fun registerPublic(
        email: String,
        password: String,
        confirmPassword: String,
    ): String {
        val body = buildJsonObject {
            put("email", email)
            put("password", password)
            put("confirm_password", confirmPassword)
            putDeviceEnrollmentFields(this)
        }
        val request = postJson(Endpoints.simple(baseUrl, "/api/auth/register-public"), body)
        val (status, data) = call(request, skipAuthExpiry = true)
        if (status !in 200..299) throw registerError(status, data)
        return saveAuth(data)
    }
    /**
     * Runs inside an IO context; the result is built from the JSON tree rather than decoded into a
     * model class.
     */
    override suspend fun pendingAgentAsks(paneId: String): List<AskUserQuestion> =
        withContext(Dispatchers.IO) {
            val request = get(Endpoints.pendingAgentAsksUrl(baseUrl, paneId))
            val (status, data) = call(request)
            ResponseMapping.assertOK(status, data)
            val root = termioJson.decodeFromString(JsonObject.serializer(), data)
            // return@withContext leaves the whole block, so a reply without asks yields an empty
            // list.
            val asksArray = root["asks"]?.jsonArray ?: return@withContext emptyList()
            // Each entry needs a string askId and a questions field; an entry lacking either is
            // skipped without failing the others.
            asksArray.mapNotNull { element ->
                val obj = element.jsonObject
                val askId = obj["askId"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                val questionsValue = obj["questions"] ?: return@mapNotNull null
                // questions is rewrapped as {questions:[...]} so fromInput always receives the
                // same input shape. A questions value that is not an array throws here and fails
                // the whole call.
                val questionsArr = questionsValue.jsonArray
                val inputJson = buildJsonObject { put("questions", questionsArr) }
                AskUserQuestion.fromInput(askId, inputJson)
            }
        }


    /**
     * Uses the same error mapping as registration: a non-2xx reply becomes RegisterException
     * carrying the server's error text. A 2xx reply is stored through saveAuth like the other
     * sign-ins.
     */
    override suspend fun loginWithGoogle(idToken: String): String {
        val body = buildJsonObject {
            put("id_token", idToken)
            putDeviceEnrollmentFields(this)
        }
        val request =
            postJson(
                url = Endpoints.simple(base = baseUrl, relativePath = "/api/auth/google"),
                body = body,
            )
        val (status, data) = call(request = request, skipAuthExpiry = true)
        if (status !in 200..299) throw registerError(status = status, data = data)
        return saveAuth(data = data)
    }

    /**
     * Confirms the session with the server and refreshes the stored identity. The returned name
     * falls back from username to login to email, and finally to the literal unknown.
     */
    override suspend fun me(): String {
        val request =
            get(
                url = Endpoints.simple(
                    base = baseUrl,
                    relativePath = "/api/auth/me",
                ),
            )
        // Captured from the built request, not re-read after the call, so the identity update
        // below is tied to the token that actually went out.
        val requestToken = request.header("Authorization")?.removePrefix("Bearer ")
        val (status, data) = call(request = request)
        ResponseMapping.assertOK(code = status, body = data)
        val json = termioJson.parseToJsonElement(data).jsonObject
        val user = json["username"]?.jsonPrimitive?.contentOrNull
            ?: json["login"]?.jsonPrimitive?.contentOrNull
            ?: json["email"]?.jsonPrimitive?.contentOrNull
            ?: "unknown"
        // An id that is absent or not an integer leaves userId null.
        val userId = json["id"]?.jsonPrimitive?.intOrNull
        // updateIdentityIfCurrent refuses when the stored token changed during the request. The
        // stale result is then dropped with CancellationException, the same signal
        // executeRelayCall uses for a replaced session.
        if (!tokenStore.updateIdentityIfCurrent(
                requestToken = requestToken,
                login = user,
                userId = userId,
            )
        ) {
            throw CancellationException("session replaced during auth check")
        }
        // Update device approval state from deviceStatus in /me response
        val deviceStatus = json["deviceStatus"]?.jsonPrimitive?.contentOrNull
        // A reply without deviceStatus leaves the approval flow unchanged; any value other than
        // the three listed sets it to null.
        if (deviceStatus != null) {
            _deviceApproval.value = when (deviceStatus) {
                "pending" -> DeviceApproval(DeviceApprovalStatus.PENDING)
                "expired" -> DeviceApproval(DeviceApprovalStatus.EXPIRED)
                "denied" -> DeviceApproval(DeviceApprovalStatus.DENIED)
                else -> null
            }
        }
        return user
    }

    /** Poll approval status from backend. */
    suspend fun refreshDeviceApprovalStatus(): DeviceApproval {
        val request = get(
            url = Endpoints.simple(baseUrl, "/api/devices/status"),
        )
        val (status, data) = call(request = request)
        ResponseMapping.assertOK(code = status, body = data)
        // The whole body is decoded as DeviceApproval, then passed through retainPairingCode,
        // which also publishes it to deviceApproval.
        return retainPairingCode(
            termioJson.decodeFromString(DeviceApproval.serializer(), data))
    }

    /** Enroll current device. */
    suspend fun enrollDevice(): DeviceApproval {
        // The code signed into the proof comes from pairingCodeStore.replace(); retainPairingCode
        // later shows pairingCodeStore.current() while the status is pending. Without a signer,
        // proof is null and no pairing fields are sent.
        val pairingProof = pairingSigner?.enrollmentProof(
            deviceId = deviceIdStore.deviceId(),
            code = pairingCodeStore.replace(),
        )
        // Enrollment fields always go first; the four pairing fields are added only when a proof
        // exists.
        val body = buildJsonObject {
            putDeviceEnrollmentFields(this)
            if (pairingProof != null) {
                put("pairingPublicKey", pairingProof.publicKeyBase64)
                put("pairingCode", pairingProof.code)
                put("pairingKeyAssurance", pairingProof.assurance)
                put("pairingSignature", pairingProof.signatureBase64)
            }
        }
        val request = postJson(
            url = Endpoints.simple(baseUrl, "/api/devices/enroll"),
            body = body,
        )
        val (status, data) = call(request = request)
        ResponseMapping.assertOK(code = status, body = data)
        // Parsed once as a tree, so the token can be read from it and the same tree decoded as
        // DeviceApproval without parsing the text twice.
        val parsed = termioJson.parseToJsonElement(data).jsonObject
        val token = parsed["token"]?.jsonPrimitive?.contentOrNull
        // A returned token replaces the stored one but keeps the current login and user id, so the
        // signed-in identity carries over to the new token.
        if (token != null) {
            tokenStore.save(token, tokenStore.currentLogin.value, tokenStore.userId())
        }
        return retainPairingCode(
            termioJson.decodeFromJsonElement(DeviceApproval.serializer(), parsed))
    }

    /**
     * RelayApi entry point; identical to enrollDevice.
     */
    override suspend fun enrollCurrentDevice(): DeviceApproval = enrollDevice()

    /**
     * Empty-body POST; any 2xx counts as success and the body is not read.
     */
    override suspend fun requestDeviceRecovery() {
        val request = postEmpty(
            url = Endpoints.simple(baseUrl, "/api/devices/recovery/request"),
        )
        val (status, data) = call(request = request)
        ResponseMapping.assertOK(code = status, body = data)
    }

    override suspend fun confirmDeviceRecovery(code: String): Long {
        val body = buildJsonObject { put("code", code) }
        val request = postJson(
            url = Endpoints.simple(baseUrl, "/api/devices/recovery/confirm"),
            body = body,
        )
        val (status, data) = call(request = request)
        ResponseMapping.assertOK(code = status, body = data)
        val parsed = termioJson.parseToJsonElement(data).jsonObject
        // readyAt is read as text and then parsed, so both the number 42 and the string "42"
        // return 42. An absent or non-numeric value throws IllegalStateException.
        return (parsed["readyAt"]?.jsonPrimitive?.contentOrNull)?.toLongOrNull()
            ?: error("Recovery hold response omitted readyAt")
    }

    override suspend fun completeDeviceRecovery() {
        val request = postEmpty(Endpoints.simple(baseUrl, "/api/devices/recovery/complete"))
        val (status, data) = call(request)
        ResponseMapping.assertOK(status, data)
        // Only after the server returns OK: the completed recovery approved this device, and the
        // approved state lets the root load the account (pollDeviceApproval).
        _deviceApproval.value = DeviceApproval(DeviceApprovalStatus.APPROVED)
    }

    /**
     * Without a signer, this throws IllegalArgumentException before any request. The signature is
     * computed from requestId, the requester's public key and the code together.
     */
    suspend fun approvePairingRequest(requestId: String, requesterPublicKeyBase64: String, code: String) {
        val signer = pairingSigner ?: throw IllegalArgumentException("This install has no pairing signing key")
        val body = buildJsonObject {
            put("requestId", requestId)
            put("code", code)
            put("signature", signer.approvalSignature(requestId, requesterPublicKeyBase64, code))
        }
        val request = postJson(Endpoints.simple(baseUrl, "/api/devices/pairing/approve"), body)
        val (status, data) = call(request)
        ResponseMapping.assertOK(status, data)
    }

    /**
     * Local-only sign-out: no server request is made, and unlike logout, calls already in flight
     * are left running.
     */
    override suspend fun clearLocalSession() {
        tokenStore.clear()
        _deviceApproval.value = null
    }

    override suspend fun logout() {
        // Built before tokenStore.clear, so it still carries the old token. That header both
        // authenticates the logout request and identifies which in-flight calls to cancel.
        val request = postEmpty(Endpoints.simple(baseUrl, "/api/auth/logout"))
        tokenStore.clear()
        // Clients made with restClient.newBuilder(), such as the SSE, send-status and terminal
        // clients, share restClient's dispatcher, so the sweep below also reaches their calls
        // carrying this header.
        _deviceApproval.value = null
        // Cancel running and queued calls that still carry this session's token.
        request.header("Authorization")?.let { authorization ->
            (restClient.dispatcher.runningCalls() + restClient.dispatcher.queuedCalls())
                .filter { it.request().header("Authorization") == authorization }
                .forEach(Call::cancel)
        }
        // Local logout remains complete even if the server call fails.
        runCatching {
            // Submitted only after the sweep, so it is not among the cancelled calls. If the
            // server answers 401, the token is no longer current, so executeRelayCall throws
            // CancellationException, which runCatching absorbs like any other failure.
            call(request)
        }
    }

    /**
     * The local session is cleared only after a 2xx. A failed delete throws before that, and the
     * user stays signed in.
     */
    override suspend fun deleteAccount() {
        val request = Request.Builder().url(Endpoints.simple(baseUrl, "/api/account")).delete().withAuth().build()
        val (status, data) = call(request)
        ResponseMapping.assertOK(status, data)
        tokenStore.clear()
        _deviceApproval.value = null
    }

    /**
     * Shared ending of the sign-in paths. If the body cannot be decoded as AuthResponse, it throws
     * before anything is stored; otherwise it saves the token, displayed login and user id, then
     * publishes the server's device status.
     */
    private fun saveAuth(data: String): String {
        val resp = termioJson.decodeFromString(AuthResponse.serializer(), data)
        tokenStore.save(resp.token, resp.displayedLogin, resp.user.id)
        _deviceApproval.value = resp.deviceStatus
        return resp.displayedLogin
    }

    /**
     * While pending, the published status carries the locally held pairing code in place of
     * whatever the server sent. Any other status clears the local code. Either way the result is
     * published and returned.
     */
    private fun retainPairingCode(status: DeviceApproval): DeviceApproval {
        val displayed = if (status.status == DeviceApprovalStatus.PENDING) {
            val code = pairingCodeStore.current()
            status.copy(pairingCode = code)
        } else {
            pairingCodeStore.clear()
            status
        }
        _deviceApproval.value = displayed
        return displayed
    }

    /**
     * Build.MANUFACTURER and Build.MODEL are joined by a space and trimmed; the version and build
     * values are fixed strings here.
     */
    private fun putDeviceEnrollmentFields(body: JsonObjectBuilder) {
        body.put("deviceId", deviceIdStore.deviceId())
        body.put("platform", "android")
        body.put("deviceName", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
        body.put("appVersion", "0.1.195")
        body.put("appBuild", "221")
    }

    /**
     * The error field becomes both code and serverMessage. A body that is not JSON, not an object,
     * or has no primitive error gives null for both. Example: 409 with {"error":"taken"} gives the
     * message Registration failed (HTTP 409): taken.
     */
    private fun registerError(status: Int, data: String): RegisterException {
        val msg = runCatching {
            termioJson.parseToJsonElement(data).jsonObject["error"]?.jsonPrimitive?.contentOrNull
        }.getOrNull()
        return RegisterException(status, msg, msg)
    }

    override suspend fun requestPasswordReset(email: String) {
        val body = buildJsonObject { put("email", email.trim()) }
        val req = postJson(Endpoints.simple(baseUrl, "/api/auth/password-reset/request"), body)
        // The positional true is skipAuthExpiry, so a 401 comes back here and surfaces as
        // RegisterException instead of clearing any stored session.
        val (status, data) = call(req, true)
        if (status !in 200..299) throw registerError(status, data)
    }

    /**
     * Email and code are trimmed, while both passwords are sent exactly as typed.
     */
    override suspend fun confirmPasswordReset(email: String, code: String, password: String, confirmPassword: String) {
        val body = buildJsonObject {
            put("email", email.trim()); put("code", code.trim())
            put("password", password); put("confirm_password", confirmPassword)
        }
        val req = postJson(Endpoints.simple(baseUrl, "/api/auth/password-reset/confirm"), body)
        val (status, data) = call(req, true)
        if (status !in 200..299) throw registerError(status, data)
    }

    override suspend fun requestEmailCode(email: String) {
        val body = buildJsonObject { put("email", email.trim()) }
        val req = postJson(Endpoints.simple(baseUrl, "/api/auth/email-code/request"), body)
        // Nothing is stored on success; the session is created later, when loginWithEmailCode
        // confirms the code.
        val (status, data) = call(req, true)
        if (status !in 200..299) throw registerError(status, data)
    }

    /**
     * 이메일 코드로 로그인한다(`POST /api/auth/email-code/confirm`). 성공 응답 본문은 [saveAuth]로 저장한다.
     *
     * 2xx가 아니면 [registerError]로 만든 예외를 던진다.
     *
     * @param email 이메일 주소(공백 제거 후 사용).
     * @param code 인증 코드(공백 제거 후 사용).
     * @return [saveAuth]의 결과.
     */
    override suspend fun loginWithEmailCode(email: String, code: String): String {
        // Unlike the other sign-in paths, no device enrollment fields are sent here.
        val body =
            buildJsonObject {
                put("email", email.trim())
                put("code", code.trim())
            }
        val req = postJson(Endpoints.simple(baseUrl, "/api/auth/email-code/confirm"), body)
        val (status, data) = call(req, true)
        if (status !in 200..299) throw registerError(status, data)
        return saveAuth(data)
    }

    /**
     * 비밀번호를 설정/변경한다(`POST` JSON `{password, confirm_password, [current_password]}`).
     *
     * 2xx가 아니면 [registerError]로 만든 예외를 던진다.
     *
     * @param password 신규 비밀번호.
     * @param confirmPassword 확인 비밀번호.
     * @param currentPassword 현재 비밀번호(null이면 보내지 않음).
     */
    override suspend fun setPassword(
        password: String,
        confirmPassword: String,
        currentPassword: String?,
    ) {
        val body =
            buildJsonObject {
                put("password", password)
                put("confirm_password", confirmPassword)
                if (currentPassword != null) put("current_password", currentPassword)
            }
        val req = postJson(Endpoints.simple(baseUrl, "/api/auth/password"), body)
        // Uses the default skipAuthExpiry=false, so a 401 here clears the session, unlike the
        // password-reset calls, which pass true.
        val (status, data) = call(req)
        if (status !in 200..299) throw registerError(status, data)
    }

    /** 데몬 페어링 시작 — 빈 본문 POST `/api/daemons/pair-init`. */
    suspend fun daemonPairInit(): PairInitResult {
        val req = postEmpty(Endpoints.simple(baseUrl, "/api/daemons/pair-init"))
        val (status, data) = call(req)
        ResponseMapping.assertOK(status, data)
        return termioJson.decodeFromString(PairInitResult.serializer(), data)
    }

    /** 데몬 코드 페어링 시작 — 빈 본문 POST `/api/daemons/pair-code-init`. */
    suspend fun daemonPairCodeInit(): PairCodeResult {
        val req = postEmpty(Endpoints.simple(baseUrl, "/api/daemons/pair-code-init"))
        val (status, data) = call(req)
        ResponseMapping.assertOK(status, data)
        return termioJson.decodeFromString(PairCodeResult.serializer(), data)
    }

    /**
     * 데몬 QR 토큰을 청구한다(`POST /api/daemons/pair-qr-claim`). 응답의 `user_id`를 토큰 저장소에 기록한다.
     *
     * @param token QR의 토큰.
     * @param machineName 등록 기기명(null이면 보내지 않음).
     * @return 서버 응답.
     */
    suspend fun daemonPairQRClaim(token: String, machineName: String? = null): PairQRClaimResult {
        val body =
            buildJsonObject {
                put("token", token)
                machineName?.let { put("machine_name", it) }
            }
        val req = postJson(Endpoints.simple(baseUrl, "/api/daemons/pair-qr-claim"), body)
        val (status, data) = call(req)
        ResponseMapping.assertOK(status, data)
        val claim = termioJson.decodeFromString(PairQRClaimResult.serializer(), data)
        // Any claim overwrites the stored user id, whereas daemonPairTokenStatus writes it only
        // when the reply has one.
        tokenStore.setUserId(claim.userId)
        return claim
    }

    /**
     * 페어링 토큰 상태를 조회한다. 응답에 userId가 있으면 토큰 저장소에 기록한다.
     *
     * @param token 페어링 토큰.
     * @return 서버 응답.
     */
    suspend fun daemonPairTokenStatus(token: String): PairTokenStatusResult {
        val req = get(Endpoints.daemonPairTokenStatusUrl(baseUrl, token))
        val (status, data) = call(req)
        ResponseMapping.assertOK(status, data)
        val result = termioJson.decodeFromString(PairTokenStatusResult.serializer(), data)
        result.userId?.let { tokenStore.setUserId(it) }
        return result
    }

    /**
     * 서버의 외관 설정을 조회한다. `{appearance:{...}}` 본문에서
     * `appearance` 객체만 꺼내 돌려준다.
     *
     * @return 서버 저장 외관 설정.
     */
    suspend fun getAppearance(): AppearanceSettings? {
        val req = get(Endpoints.simple(baseUrl, "/api/account/appearance"))
        val (status, data) = call(req)
        ResponseMapping.assertOK(status, data)
        return termioJson.decodeFromString(AppearanceEnvelope.serializer(), data).appearance
    }

    /**
     * 서버에 외관 설정을 저장한다(인증된 PUT).
     *
     * @param settings 저장할 외관 설정.
     * @return 응답의 `ok` 값(없으면 true).
     */
    suspend fun putAppearance(settings: AppearanceSettings): Boolean {
        val body = termioJson.encodeToString(AppearanceSettings.serializer(), settings)
        val req =
            Request.Builder()
                .url(Endpoints.simple(baseUrl, "/api/account/appearance"))
                .put(body.toRequestBody(JSON_MEDIA))
                .withAuth()
                .build()
        val (status, data) = call(req)
        ResponseMapping.assertOK(status, data)
        return termioJson.decodeFromString(OkResponse.serializer(), data).ok ?: true
    }

    /**
     * 서버의 계정 환경설정을 조회한다. `{prefs:{...}}` 본문에서
     * `prefs` 객체만 꺼내 돌려준다.
     *
     * @return 서버 저장 계정 환경설정.
     */
    suspend fun getPrefs(): AccountPrefsRemote? {
        val req = get(Endpoints.simple(baseUrl, "/api/account/prefs"))
        val (status, data) = call(req)
        ResponseMapping.assertOK(status, data)
        return termioJson.decodeFromString(AccountPrefsEnvelope.serializer(), data).prefs
    }

    @Volatile
    var lastBoardEtag: String? = null
        private set

    @Volatile
    var lastBoardTruncated: Boolean = false
        private set

    @Volatile
    var lastRecvBackfillMaxScans: Int = 0
        private set

    @Volatile
    var lastMailboxNotModified: Boolean = false
        private set

    @Volatile
    var lastExecutorOnlineByRole: Map<String, Boolean> = emptyMap()
        private set

    @Volatile
    var lastExecutorLivenessKnown: Boolean = false
        private set

    var authToken: String? = null

    private var inboxSnapshotGenerations: MutableMap<String, Long> = mutableMapOf()

    /**
     * Read once at construction from the termio.relay.auth.header system property after trimming;
     * blank or unset gives Authorization.
     */
    private val authHeaderName: String =
        System.getProperty("termio.relay.auth.header")?.trim()?.takeIf { it.isNotEmpty() }
            ?: "Authorization"

    /**
     * Read once from termio.relay.auth.prefix the same way; blank or unset gives Bearer.
     */
    private val authTokenPrefix: String =
        System.getProperty("termio.relay.auth.prefix")?.trim()?.takeIf { it.isNotEmpty() }
            ?: "Bearer"

    suspend fun putPrefs(prefs: AccountPrefsPush): Boolean {
        val body = termioJson.encodeToString(AccountPrefsPush.serializer(), prefs)
        val request = Request.Builder()
            .url(Endpoints.simple(baseUrl, "/api/account/prefs"))
            .put(body.toRequestBody(JSON))
            .withAuth()
            .build()
        val (code, text) = call(request)
        ResponseMapping.assertOK(code, text)
        val reply = termioJson.decodeFromString(OkResponse.serializer(), text)
        // A reply without ok counts as success; an explicit false is returned rather than thrown.
        return reply.ok ?: true
    }

    override suspend fun getRoutingConfig(project: String): RoutingConfigLoad {
        val url = Endpoints.routingConfigUrl(baseUrl, project)
        val (code, text) = call(get(url))
        // A 404 is answered locally: the project's default config with the built-in fallback
        // catalog, and no error.
        if (code == 404) {
            return RoutingConfigLoad(
                config = RoutingConfig.defaults(project),
                catalog = RoutingCatalog.fallback,
            )
        }
        // Uses the routing-specific status check rather than assertOK, and only after the 404 case
        // has been handled.
        ResponseMapping.assertRoutingConfigOK(code, text)
        // A 2xx body that fails to decode is tolerated: envelope is null, and both catalog and
        // config take their fallbacks below.
        val envelope = runCatching {
            termioJson.decodeFromString(RoutingConfigEnvelope.serializer(), text)
        }.getOrNull()
        // A catalog with no agents counts as absent and is replaced by the fallback.
        val catalog = envelope?.catalog?.takeIf { catalog ->
            catalog.agents.isNotEmpty()
        } ?: RoutingCatalog.fallback
        // A server config goes through consolidatingLegacyGemini. With none, defaults are built
        // against the catalog just chosen, so an empty server catalog gives defaults over
        // RoutingCatalog.fallback.
        val config = envelope?.config?.consolidatingLegacyGemini()
            ?: RoutingConfig.defaults(project, catalog)
        return RoutingConfigLoad(config = config, catalog = catalog)
    }

    override suspend fun putRoutingConfig(project: String, config: RoutingConfig): Boolean {
        val body = termioJson.encodeToString(RoutingConfig.serializer(), config)
        val request = Request.Builder()
            .url(Endpoints.routingConfigUrl(baseUrl, project))
            .put(body.toRequestBody(JSON))
            .withAuth()
            .build()
        val (code, text) = call(request)
        // Same routing status check as the read path, but a 404 is not special-cased here.
        ResponseMapping.assertRoutingConfigOK(code, text)
        val reply = termioJson.decodeFromString(OkResponse.serializer(), text)
        return reply.ok ?: true
    }

    override suspend fun getTagPool(): TagPoolLoad {
        val request = get(Endpoints.simple(baseUrl, "/api/tag-pool"))
        val (code, text) = call(request)
        ResponseMapping.assertOK(code, text)
        return termioJson.decodeFromString(TagPoolEnvelope.serializer(), text).toLoad()
    }

    suspend fun fetchTasks(): List<TaskItem> {
        val request = get(Endpoints.tasksBoardUrl(baseUrl))
        val (code, text) = call(request)
        ResponseMapping.assertOK(code, text)
        val envelope = termioJson.decodeFromString(TasksEnvelope.serializer(), text)
        lastTasksFeedTruncated = envelope.meta?.truncated == true
        return envelope.tasks
    }

    suspend fun fetchTaskEvents(id: String): List<TaskEvent> {
        // Events come from the per-task events URL and are returned in the order the envelope
        // lists them.
        val request = get(Endpoints.taskEventsUrl(baseUrl, id))
        val (code, text) = call(request)
        ResponseMapping.assertOK(code, text)
        return termioJson.decodeFromString(TaskEventsEnvelope.serializer(), text).events
    }

    /**
     * Detail uses the board's envelope, so the result is a list. lastTasksFeedTruncated is not
     * touched here.
     */
    suspend fun fetchTaskDetail(id: String): List<TaskItem> {
        val request = get(Endpoints.taskDetailUrl(baseUrl, id))
        val (code, text) = call(request)
        ResponseMapping.assertOK(code, text)
        return termioJson.decodeFromString(TasksEnvelope.serializer(), text).tasks
    }

    suspend fun createTask(
        title: String,
        agentTeam: String,
        priority: String? = null,
        tags: List<String> = emptyList(),
    ): TaskItem {
        val payload = buildJsonObject {
            put("title", title)
            put("agentTeam", agentTeam)
            // priority and tags are left out when absent or empty, rather than sent as null or [].
            if (priority != null) put("priority", priority)
            if (tags.isNotEmpty()) {
                putJsonArray("tags") {
                    tags.forEach { add(it) }
                }
            }
        }
        val request = postJson(Endpoints.simple(baseUrl, "/api/tasks"), payload)
        val (code, text) = call(request)
        ResponseMapping.assertOK(code, text)
        return termioJson.decodeFromString(TaskItem.serializer(), text)
    }

    /**
     * verify and reopen both go through patchTask and differ only in the action field and reopen's
     * optional note and images.
     */
    suspend fun verifyTask(id: String): TaskItem = patchTask(id, buildJsonObject { put("action", "verify") })
    suspend fun reopenTask(
        id: String,
        note: String?,
        images: List<Pair<String, String>> = emptyList(),
    ): TaskItem = patchTask(
        id,
        buildJsonObject {
            put("action", "reopen")
            // The note is only sent when the caller provides a non-blank one.
            if (!note.isNullOrBlank()) put("note", note)
            // Each image pair becomes {base64, ext}; an empty list omits images entirely.
            if (images.isNotEmpty()) {
                putJsonArray("images") {
                    images.forEach { (b64, ext) ->
                        add(buildJsonObject {
                            put("base64", b64)
                            put("ext", ext)
                        })
                    }
                }
            }
        },
    )

    /**
     * PATCHes the task's own URL and decodes the reply as the updated TaskItem.
     */
    private suspend fun patchTask(id: String, body: JsonObject): TaskItem {
        val request = Request.Builder()
            .url(Endpoints.taskByIdUrl(baseUrl, id))
            .patch(termioJson.encodeToString(JsonObject.serializer(), body).toRequestBody(JSON_MEDIA))
            .withAuth()
            .build()
        val (code, body0) = call(request)
        ResponseMapping.assertOK(code, body0)
        return termioJson.decodeFromString(TaskItem.serializer(), body0)
    }

    suspend fun deleteTask(id: String) {
        val request = Request.Builder()
            .url(Endpoints.taskByIdUrl(baseUrl, id))
            .delete()
            .withAuth()
            .build()
        val (code, body) = call(request)
        ResponseMapping.assertOK(code, body)
    }

    /**
     * The reply is a bare JSON array, not an envelope; daemonId is handed to panesUrl as given,
     * null included.
     */
    suspend fun panes(daemonId: Int? = null): List<PaneEntry> {
        val (code, body) = call(get(Endpoints.panesUrl(baseUrl, daemonId)))
        ResponseMapping.assertOK(code, body)
        return termioJson.decodeFromString(ListSerializer(PaneEntry.serializer()), body)
    }

    suspend fun daemons(): List<DaemonEntry> {
        val (code, body) = call(get(Endpoints.simple(baseUrl, "/api/daemons")))
        ResponseMapping.assertOK(code, body)
        return termioJson.decodeFromString(ListSerializer(DaemonEntry.serializer()), body)
    }

    /**
     * Revoke a daemon.
     */
    suspend fun revokeDaemon(id: Int) {
        val request = Request.Builder()
            .url(Endpoints.simple(baseUrl, "/api/daemons/$id"))
            .delete()
            .withAuth()
            .build()
        val (code, body) = call(request)
        ResponseMapping.assertOK(code, body)
    }

    /**
     * daemonId goes into the path; the reply decodes as DaemonPortsResponse.
     */
    suspend fun fetchDaemonPorts(daemonId: Int): DaemonPortsResponse {
        val (code, body) = call(get(Endpoints.simple(baseUrl, "/api/daemons/$daemonId/ports")))
        ResponseMapping.assertOK(code, body)
        return termioJson.decodeFromString(DaemonPortsResponse.serializer(), body)
    }

    suspend fun requestTargetGrant(daemonId: Int): TargetGrantResponse {
        val body = buildJsonObject { put("daemonId", daemonId) }
        val (code, raw) = call(postJson(Endpoints.simple(baseUrl, "/api/grants/request"), body))
        ResponseMapping.assertOK(code, raw)
        return termioJson.decodeFromString(TargetGrantResponse.serializer(), raw)
    }

    /**
     * Here daemonId travels as a query parameter, while requestTargetGrant sends it in the JSON
     * body.
     */
    suspend fun targetGrantStatus(daemonId: Int): TargetGrantResponse {
        val url = Endpoints.simple(baseUrl, "/api/grants/status").newBuilder()
            .addQueryParameter("daemonId", daemonId.toString())
            .build()
        val (code, body) = call(get(url))
        ResponseMapping.assertOK(code, body)
        return termioJson.decodeFromString(TargetGrantResponse.serializer(), body)
    }

    suspend fun pinLocalServerPort(daemonId: Int, port: Int, label: String) {
        val body = buildJsonObject { put("port", port); put("label", label) }
        val (code, raw) = call(postJson(Endpoints.simple(baseUrl, "/api/daemons/$daemonId/pin-port"), body))
        ResponseMapping.assertOK(code, raw)
    }

    override suspend fun tmuxSourceList(daemonId: Int?): TmuxSourceListResponse {
        val request = get(Endpoints.tmuxSourceUrl(baseUrl, daemonId))
        val (code, body) = call(request)
        ResponseMapping.assertOK(code, body)
        return termioJson.decodeFromString(TmuxSourceListResponse.serializer(), body)
    }

    override suspend fun tmuxSourceSet(value: String, daemonId: Int?): TmuxSourceSetResponse {
        val body = buildJsonObject {
            put("value", value)
            if (daemonId != null) put("daemonId", daemonId)
        }
        val request = postJson(Endpoints.simple(baseUrl, "/api/tmux-source"), body)
        val (code, responseBody) = call(request)
        ResponseMapping.assertOK(code, responseBody)
        return termioJson.decodeFromString(TmuxSourceSetResponse.serializer(), responseBody)
    }

    suspend fun openTunnel(daemonId: Int, localPort: Int): TunnelEntry {
        val body = buildJsonObject {
            put("daemonId", daemonId)
            put("localPort", localPort)
        }
        val request = postJson(Endpoints.simple(baseUrl, "/api/tunnels"), body)
        val (code, responseBody) = call(request)
        ResponseMapping.assertOK(code, responseBody)
        return termioJson.decodeFromString(TunnelEntry.serializer(), responseBody)
    }

    suspend fun closeTunnel(slug: String) {
        // The builder is finished with withAuth inside call's argument, which gives the same
        // headers as the other DELETE calls.
        val request = Request.Builder().url(Endpoints.tunnelSlugUrl(baseUrl, slug)).delete()
        val (code, body) = call(request.withAuth().build())
        ResponseMapping.assertOK(code, body)
    }

    suspend fun listTunnels(): List<TunnelEntry> {
        val request = get(Endpoints.simple(baseUrl, "/api/tunnels"))
        val (code, body) = call(request)
        ResponseMapping.assertOK(code, body)
        return termioJson.decodeFromString(ListSerializer(TunnelEntry.serializer()), body)
    }

    suspend fun connectedMac(): ConnectedMacInfo {
        val request = get(Endpoints.simple(baseUrl, "/api/connected-mac"))
        val (code, body) = call(request)
        ResponseMapping.assertOK(code, body)
        return termioJson.decodeFromString(ConnectedMacInfo.serializer(), body)
    }

    suspend fun connectionHealth(): ConnectionHealth {
        val request = get(Endpoints.simple(baseUrl, "/api/connection/health"))
        val (code, body) = call(request)
        ResponseMapping.assertOK(code, body)
        val health = termioJson.decodeFromString(ConnectionHealth.serializer(), body)
        // Every health check also overwrites the stored user id with the one in the reply.
        tokenStore.setUserId(health.userId)
        return health
    }

    // Looks up the latest build for the channel in the public release list; null on any failure.
    override suspend fun checkForUpdate(channel: String): Int? = withContext(Dispatchers.IO) {
        try {
            // encodedPath replaces baseUrl's whole path, so a base with a path prefix still
            // resolves to /downloads/releases.json at the host root.
            val url = baseUrl.newBuilder().encodedPath("/downloads/releases.json").build()
            val req = Request.Builder().url(url).build()
            // Bypasses call and withAuth: no auth headers are sent, and a 401 never touches the
            // session.
            val text = client.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) resp.body?.string() else null
            }
            if (text != null) {
                val releases = termioJson.decodeFromString(ListSerializer(ReleaseEntry.serializer()), text)
                // The first entry whose channel matches wins; no match gives null.
                releases.firstOrNull { it.channel == channel }?.build
            } else {
                null
            }
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Returns the round trip in milliseconds, or null only when the ping request throws. The
     * ping's status is not checked, so an error response still counts as a round trip.
     */
    suspend fun pingConnection(): Double? = withContext(Dispatchers.IO) {
        // The header carries the same start time truncated to whole milliseconds.
        val clientTs = System.currentTimeMillis().toDouble()
        val pingReq =
            Request.Builder()
                .url(Endpoints.simple(baseUrl, "/api/connection/ping"))
                .header("x-client-ts", clientTs.toLong().toString())
                .withAuth()
                .build()
        // Runs client.newCall directly rather than call, so there is no 401 handling on either
        // request.
        val pingResult = runCatching { client.newCall(pingReq).execute().use { } }
        if (pingResult.exceptionOrNull() != null) return@withContext null
        val rttMs = System.currentTimeMillis().toDouble() - clientTs

        val pongBody = buildJsonObject { put("rttMs", rttMs) }
        val pongReq =
            Request.Builder()
                .url(Endpoints.simple(baseUrl, "/api/connection/pong"))
                .post(
                    termioJson.encodeToString(JsonObject.serializer(), pongBody)
                        .toRequestBody(JSON_MEDIA),
                )
                .withAuth()
                .build()
        // A failed pong is ignored and the measurement is returned anyway. Example: a start at
        // 1000 ms and a ping finished at 1085 ms gives 85.0.
        runCatching { client.newCall(pongReq).execute().use { } }

        rttMs
    }

    /**
     * The default entryUuid is a fresh random UUID per call. Pass the same value to sendStatus to
     * look up this entry's delivery.
     */
    suspend fun send(
        paneId: String,
        text: String,
        entryUuid: String = UUID.randomUUID().toString(),
        submitKey: String = "C-m",
        daemonId: Int? = null,
    ) {
        val body =
            buildJsonObject {
                put("paneId", paneId)
                put("text", text)
                put("entry_uuid", entryUuid)
                put("submitKey", submitKey)
                // createdAtMs is the device clock at the moment the body is built.
                put("createdAtMs", System.currentTimeMillis())
                daemonId?.let { put("daemonId", it) }
            }
        val bodyJson =
            termioJson.encodeToString(JsonObject.serializer(), body)
        val req =
            Request.Builder()
                .url(Endpoints.simple(baseUrl, "/api/send"))
                .post(bodyJson.toRequestBody(JSON_MEDIA))
                .withAuth()
                .build()
        // Three outcomes: a 502 AGENT_DID_NOT_ACK returns normally, a RelayError goes through
        // classifySendError, and any other exception is wrapped as IndeterminateDelivery.
        try {
            val (code, responseBody) = call(req)
            // 502 AGENT_DID_NOT_ACK: the agent didn't acknowledge the entry
            // in time; this is not treated as a failure.
            if (ResponseMapping.is502AgentDidNotAck(code, responseBody)) {
                return
            }
            ResponseMapping.assertOK(code, responseBody)
        } catch (e: RelayError) {
            throw ResponseMapping.classifySendError(e)
        } catch (e: Exception) {
            // The POST may have landed but no answer came back, so the
            // delivery is indeterminate.
            throw RelayError.IndeterminateDelivery(e)
        }
    }

    /// Query the relay for the disposition of an entry (pending/committed/absent).
    /// Uses the dedicated [sendStatusClient].
    suspend fun sendStatus(entryUuid: String): SendDeliveryState {
        val req = get(Endpoints.sendStatusUrl(baseUrl, entryUuid))
        // Goes through call, so a 401 still clears the session as on other REST calls, only with
        // the 6 s client.
        val (code, body) = call(req, callClient = sendStatusClient)
        ResponseMapping.assertOK(code, body)
        val state =
            termioJson.parseToJsonElement(body).jsonObject["state"]?.jsonPrimitive
                ?.contentOrNull
        return when (state) {
            "pending" -> SendDeliveryState.PENDING
            "committed" -> SendDeliveryState.COMMITTED
            // absent, and any unrecognized or missing state
            else -> SendDeliveryState.ABSENT
        }
    }

    @Throws(RelayError::class)
    suspend fun uploadImages(
        paneId: String,
        images: List<ByteArray>,
        mimeTypes: List<String>,
        text: String,
        entryUuid: String = UUID.randomUUID().toString(),
        daemonId: Int? = null,
    ) {
        // With no images, it returns without any request, even when text is non-empty.
        if (images.isEmpty()) return
        try {
            // One timestamp for the whole batch, so every image of a message shares createdAtMs,
            // entryUuid and total_images; the text rides only on index 0.
            val createdAtMs = System.currentTimeMillis()
            // Uploads are sequential. A failure on image k stops the loop, and images 0 to k-1
            // have already been sent.
            images.forEachIndexed { index, imgData ->
                val mimeType = mimeTypes.getOrNull(index) ?: "image/jpeg"
                uploadSingleImage(
                    paneId = paneId,
                    imageData = imgData,
                    mimeType = mimeType,
                    imageIndex = index,
                    totalImages = images.size,
                    text = if (index == 0) text else "",
                    entryUuid = entryUuid,
                    createdAtMs = createdAtMs,
                    daemonId = daemonId,
                )
            }
        } catch (e: RelayError) {
            throw ResponseMapping.classifySendError(e)
        } catch (e: Exception) {
            // The multipart POST failed; whether the image landed can't be
            // told, so the delivery is indeterminate.
            throw RelayError.IndeterminateDelivery(e)
        }
    }

    private suspend fun uploadSingleImage(
        paneId: String,
        imageData: ByteArray,
        mimeType: String,
        imageIndex: Int,
        totalImages: Int,
        text: String,
        entryUuid: String,
        createdAtMs: Long,
        daemonId: Int?,
    ) {
        // Only a mime type ending in png gets the png extension; image/webp, for example, is named
        // .jpg while its part keeps the real mime type.
        val ext = if (mimeType.endsWith("png")) "png" else "jpg"
        val multipart: MultipartBody =
            MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("paneId", paneId)
                .addFormDataPart("text", text)
                .addFormDataPart("entry_uuid", entryUuid)
                .addFormDataPart("image_index", imageIndex.toString())
                .addFormDataPart("total_images", totalImages.toString())
                .addFormDataPart("createdAtMs", createdAtMs.toString())
                .apply {
                    daemonId?.let { addFormDataPart("daemonId", it.toString()) }
                }
                .addFormDataPart(
                    "image",
                    "image_$imageIndex.$ext",
                    imageData.toRequestBody(mimeType.toMediaType()),
                )
                .build()
        val req =
            Request.Builder()
                .url(Endpoints.simple(baseUrl, "/api/upload-image"))
                .post(multipart)
                .withAuth()
                .build()
        // Each image is its own multipart POST with its own status check.
        val (code, responseBody) = call(req)
        ResponseMapping.assertOK(code, responseBody)
    }

    suspend fun uploadFile(
        paneId: String,
        fileData: ByteArray,
        filename: String,
        mimeType: String,
        text: String = "",
        daemonId: Int? = null,
    ): List<String> {
        // Telemetry brackets the request: invoked here, then httpCompleted on success or
        // httpFailed from either catch below.
        FileSendTelemetry.httpInvoked()
        try {
            val multipartBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("paneId", paneId)
                .addFormDataPart("text", text)
            daemonId?.let { multipartBody.addFormDataPart("daemonId", it.toString()) }
            multipartBody.addFormDataPart(
                "file",
                filename,
                fileData.toRequestBody(mimeType.toMediaType()),
            )

            val request = Request.Builder()
                .url(Endpoints.simple(baseUrl, "/api/upload-file"))
                .post(multipartBody.build())
                .withAuth()
                .build()

            val (statusCode, body) = call(request)
            // 202 with a pending delivery state: the relay accepted the file and
            // reports a delivery id to follow up on.
            if (statusCode == 202) {
                // A pending 202 is thrown as FileDeliveryPending carrying delivery_id, and the
                // catch below rethrows it unclassified. A pending 202 without an id becomes
                // IndeterminateDelivery, which is a RelayError and so goes through
                // classifySendError.
                val deliveryState = ResponseMapping.field(body, "delivery_state")
                if (deliveryState == "pending") {
                    throw RelayError.FileDeliveryPending(
                        ResponseMapping.field(body, "delivery_id")
                            ?: throw RelayError.IndeterminateDelivery(IllegalStateException("missing file delivery id")),
                    )
                }
            }
            // A 202 with any other delivery_state falls through to the normal status check and
            // path parsing.
            ResponseMapping.assertOK(statusCode, body)
            val json = termioJson.parseToJsonElement(body).jsonObject
            // Absent paths give an empty list; a value that is not a string array throws and is
            // reported as IndeterminateDelivery.
            val paths = json["paths"]?.let {
                termioJson.decodeFromJsonElement(
                    ListSerializer(String.serializer()),
                    it,
                )
            } ?: emptyList()
            FileSendTelemetry.httpCompleted()
            return paths
        } catch (e: RelayError) {
            FileSendTelemetry.httpFailed(e)
            if (e is RelayError.FileDeliveryPending) throw e
            throw ResponseMapping.classifySendError(e)
        } catch (e: Exception) {
            FileSendTelemetry.httpFailed(e)
            throw RelayError.IndeterminateDelivery(e)
        }
    }

    suspend fun focusPane(paneId: String) {
        val payload = buildJsonObject {
            put("paneId", paneId)
        }

        val request = postJson(Endpoints.simple(baseUrl, "/api/pane/focus"), payload)
        val (statusCode, body) = call(request)
        ResponseMapping.assertOK(statusCode, body)
    }

    suspend fun stopAgent(paneId: String) {
        val payload = buildJsonObject {
            put("paneId", paneId)
        }

        val request = postJson(Endpoints.simple(baseUrl, "/api/stop-agent"), payload)
        val (statusCode, body) = call(request)
        ResponseMapping.assertOK(statusCode, body)
    }

    /**
     * All keys go in one request, as an array in the given order.
     */
    suspend fun sendKey(paneId: String, keys: List<String>) {
        val payload = buildJsonObject {
            put("paneId", paneId)
            putJsonArray("keys") {
                keys.forEach { key -> add(key) }
            }
        }

        val request = postJson(Endpoints.simple(baseUrl, "/api/send-key"), payload)
        val (statusCode, body) = call(request)
        ResponseMapping.assertOK(statusCode, body)
    }

    suspend fun killPane(paneId: String, force: String? = null) {
        val payload = buildJsonObject {
            put("paneId", paneId)
            force?.let { put("force", it) }
        }

        val request = postJson(Endpoints.simple(baseUrl, "/api/pane/kill"), payload)
        val (statusCode, body) = call(request)
        // 409: recent activity; the server returns a key to confirm forced termination.
        if (statusCode == 409) {
            val response = termioJson.parseToJsonElement(body).jsonObject
            // forceKey becomes an empty string when absent; warning stays nullable.
            throw RelayError.RecentActivity(
                forceKey = response["forceKey"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                warning = response["warning"]?.jsonPrimitive?.contentOrNull,
            )
        }
        ResponseMapping.assertOK(statusCode, body)
    }

    suspend fun killWindow(paneId: String, daemonId: Int?) {
        val payload = buildJsonObject {
            put("paneId", paneId)
            daemonId?.let { put("daemonId", it) }
        }

        val request = postJson(Endpoints.simple(baseUrl, "/api/window/kill"), payload)
        val (statusCode, body) = call(request)
        ResponseMapping.assertOK(statusCode, body)
    }

    suspend fun renameAgentGroup(paneId: String, name: String, daemonId: Int?) {
        val payload = buildJsonObject {
            put("paneId", paneId)
            put("name", name)
            if (daemonId != null) put("daemonId", daemonId)
        }

        val request = postJson(Endpoints.simple(baseUrl, "/api/agent-group/rename"), payload)
        val (statusCode, body) = call(request)
        ResponseMapping.assertOK(statusCode, body)
    }

    suspend fun resizeWindow(
        paneId: String, cols: Int?, rows: Int?, mode: String, daemonId: Int?,
    ): WindowResizeResult {
        // mode is always sent; cols, rows and daemonId only when given.
        val body = buildJsonObject {
            put("paneId", paneId)
            put("mode", mode)
            if (cols != null) put("cols", cols)
            if (rows != null) put("rows", rows)
            if (daemonId != null) put("daemonId", daemonId)
        }
        val (code, bodyStr) = call(postJson(Endpoints.simple(baseUrl, "/api/window/resize"), body))
        ResponseMapping.assertOK(code, bodyStr)
        return termioJson.decodeFromString(WindowResizeResult.serializer(), bodyStr)
    }

    suspend fun spawnAgent(
        referencePaneId: String?,
        model: String,
        windowName: String?,
        initialGoal: String?,
        // Optional; null or empty leaves it out of the request.
        agentRoot: String? = null,
        // Sent only when true.
        solo: Boolean = false,
        daemonId: Int? = null,
    ): String {
        val body = buildJsonObject {
            if (referencePaneId != null) put("referencePaneId", referencePaneId)
            put("model", model)
            if (windowName != null) put("windowName", windowName)
            if (initialGoal != null) put("initialGoal", initialGoal)
            if (!agentRoot.isNullOrEmpty()) put("agentRoot", agentRoot)
            if (solo) put("solo", true)
            if (daemonId != null) put("daemonId", daemonId)
        }
        val (code, bodyStr) = call(postJson(Endpoints.simple(baseUrl, "/api/spawn-agent"), body))
        ResponseMapping.assertOK(code, bodyStr)
        val obj = termioJson.parseToJsonElement(bodyStr).jsonObject
        // A reply without paneId returns an empty string rather than throwing.
        return obj["paneId"]?.jsonPrimitive?.contentOrNull ?: ""
    }

    // POST a popup answer. `optionIndices` carries every picked option.
    suspend fun answerPopup(
        paneId: String, toolUseId: String, optionIndex: Int, optionIndices: List<Int>,
    ) {
        // Both the single optionIndex and the full optionIndices list are sent in the same body.
        val body = buildJsonObject {
            put("paneId", paneId)
            put("toolUseId", toolUseId)
            put("optionIndex", optionIndex)
            putJsonArray("optionIndices") { for (i in optionIndices) add(i) }
        }
        val (code, bodyStr) = call(postJson(Endpoints.simple(baseUrl, "/api/answer-popup"), body))
        ResponseMapping.assertOK(code, bodyStr)
    }

    // Tells the relay the popup was dismissed instead of answered.
    suspend fun dismissPopup(paneId: String, toolUseId: String) {
        // Shares the answer endpoint with answerPopup; dismissed:true with no option fields is
        // what marks a dismissal.
        val body = buildJsonObject {
            put("paneId", paneId)
            put("toolUseId", toolUseId)
            put("dismissed", true)
        }
        val (code, bodyStr) = call(postJson(Endpoints.simple(baseUrl, "/api/answer-popup"), body))
        ResponseMapping.assertOK(code, bodyStr)
    }

    // Asks the relay to dismiss the status shown for `paneId`.
    suspend fun dismissPaneStatus(paneId: String, daemonId: Int? = null) {
        val body = buildJsonObject {
            put("paneId", paneId)
            if (daemonId != null) put("daemonId", daemonId)
        }
        val (code, bodyStr) = call(postJson(Endpoints.simple(baseUrl, "/api/pane-status/dismiss"), body))
        ResponseMapping.assertOK(code, bodyStr)
    }

    // Registers this device's push token with the relay.
    suspend fun registerDeviceToken(token: String, sandbox: Boolean, platform: String = "android") {
        val body = buildJsonObject {
            put("deviceToken", token)
            put("sandbox", sandbox)
            put("platform", platform)
        }
        val (code, bodyStr) = call(postJson(Endpoints.simple(baseUrl, "/api/device-token"), body))
        ResponseMapping.assertOK(code, bodyStr)
    }

    suspend fun registerFcmToken(token: String) {
        // Posts to the same endpoint as registerDeviceToken, but with the body from
        // PushRegistration.deviceTokenBody.
        val (code, body) = call(postJson(Endpoints.simple(baseUrl, "/api/device-token"), PushRegistration.deviceTokenBody(token)))
        ResponseMapping.assertOK(code, body)
    }

    /** POST one pre-built telemetry event JSON object; the reply status is not checked. */
    suspend fun postTelemetryEvent(event: JsonObject) {
        val body = buildJsonObject {
            putJsonArray("events") { add(event) }
        }
        // The reply is discarded, but exceptions thrown by call, such as network failures, still
        // reach the caller.
        call(postJson(Endpoints.simple(baseUrl, "/api/telemetry/events"), body))
    }

    /**
     * POST the user-initiated diagnostics submission. [payload] is sent as-is and
     * the reply status is checked.
     */
    suspend fun postDiagnostics(payload: JsonObject) {
        val (code, body) = call(postJson(Endpoints.simple(baseUrl, "/api/diagnostics"), payload))
        ResponseMapping.assertOK(code, body)
    }

    /**
     * @param images (base64, ext) 列表；非空时作为 "images" 上传。
     * @param type 非空时连同 [message] 以问卷答案（answers）格式上传。
     */
    suspend fun sendFeedback(
        message: String,
        type: String? = null,
        images: List<Pair<String, String>> = emptyList(),
    ) {
        val payload =
            buildJsonObject {
                put("message", message)
                if (images.isNotEmpty()) {
                    putJsonArray("images") {
                        images.forEach { (base64, ext) ->
                            add(buildJsonObject {
                                put("base64", base64)
                                put("ext", ext)
                            })
                        }
                    }
                }
                // With a type, the message is sent twice: as message, and again as the message
                // answer next to the type answer, under configVersion 1.
                if (type != null) {
                    put("configVersion", 1)
                    putJsonArray("answers") {
                        add(buildJsonObject { put("questionId", "type"); put("value", type) })
                        add(buildJsonObject { put("questionId", "message"); put("value", message) })
                    }
                }
            }
        val request = postJson(Endpoints.simple(baseUrl, "/api/feedback"), payload)
        val (code, body) = call(request)
        ResponseMapping.assertOK(code, body)
    }

    suspend fun verifyIAPTransaction(signedTransaction: String) {
        val payload =
            buildJsonObject {
                put("signedTransaction", signedTransaction)
            }
        val request = postJson(Endpoints.simple(baseUrl, "/api/iap/verify"), payload)
        val (code, body) = call(request)
        ResponseMapping.assertOK(code, body)
    }

    /**
     * Shares the verify endpoint with verifyIAPTransaction; platform android plus the purchase
     * token, product id and package name set this body apart.
     */
    suspend fun verifyPlayPurchase(playPurchaseToken: String, productId: String, packageName: String) {
        val payload =
            buildJsonObject {
                put("platform", "android")
                put("playPurchaseToken", playPurchaseToken)
                put("productId", productId)
                put("packageName", packageName)
            }
        val request = postJson(Endpoints.simple(baseUrl, "/api/iap/verify"), payload)
        val (code, body) = call(request)
        ResponseMapping.assertOK(code, body)
    }

    suspend fun planTable(language: String): PlanTable {
        // Built without withAuth, so no auth headers are sent, and call gets skipAuthExpiry true,
        // so a 401 signs no one out.
        val request = Request.Builder()
            .url(Endpoints.plansUrl(baseUrl, language))
            .build()
        val (code, body) =
            call(request, true)
        ResponseMapping.assertOK(code, body)
        return PlanTable.decode(body)
    }

    suspend fun subscriptionStatus(): SubscriptionStatus {
        val request = get(Endpoints.simple(baseUrl, "/api/subscription/me"))
        val (code, body) =
            call(request)
        ResponseMapping.assertOK(code, body)
        return termioJson.decodeFromString(SubscriptionStatus.serializer(), body)
    }

    suspend fun accountEntitlement(): AccountEntitlement {
        // lang is the device's default locale as a BCP 47 tag, such as en-US.
        val url = Endpoints.simple(baseUrl, "/api/me/entitlement").newBuilder()
            .addQueryParameter("lang", Locale.getDefault().toLanguageTag())
            .build()
        val request = get(url)
        val (code, body) = call(request)
        ResponseMapping.assertOK(code, body)
        return AccountEntitlement.decode(body)
    }

    suspend fun accountDevices(): List<AccountDevice> =
        withContext(Dispatchers.IO) {
            val request = get(Endpoints.simple(baseUrl, "/api/devices"))
            val (code, body) =
                call(request)
            ResponseMapping.assertOK(code, body)
            // 先按 {devices: [...]} 解析，失败时回退为纯数组
            runCatching {
                termioJson.decodeFromString(AccountDevicesResponse.serializer(), body).devices
            }.getOrElse {
                // If this plain-array decode also fails, its exception propagates and the first
                // decode's failure is dropped.
                termioJson.decodeFromString(
                    ListSerializer(AccountDevice.serializer()),
                    body,
                )
            }
        }

    suspend fun revokeDevice(deviceId: String) {
        // URLEncoder form-encodes, so a space becomes + rather than %20.
        val encoded = URLEncoder.encode(deviceId, "UTF-8")
        val request = postJson(Endpoints.simple(baseUrl, "/api/devices/$encoded/revoke"), buildJsonObject {})
        val (code, body) = call(request)
        ResponseMapping.assertOK(code, body)
    }

    suspend fun markEntitlementNoticeSeen(notice: String): AccountEntitlement {
        val url = Endpoints.simple(baseUrl, "/api/me/entitlement/notice-seen").newBuilder()
            .addQueryParameter("lang", Locale.getDefault().toLanguageTag())
            .build()
        // Returns the refreshed entitlement decoded from the reply, using the same lang parameter
        // as accountEntitlement.
        val (code, text) = call(postJson(url, buildJsonObject { put("notice", notice) }))
        ResponseMapping.assertOK(code, text)
        return AccountEntitlement.decode(text)
    }

    suspend fun createStripeMobileIntent(plan: String): StripeMobileIntent {
        val request = postJson(
            Endpoints.simple(baseUrl, "/api/payment/stripe/mobile-intent"),
            buildJsonObject { put("plan", plan) },
        )
        val (code, text) = call(request)
        ResponseMapping.assertOK(code, text)
        return termioJson.decodeFromString(StripeMobileIntent.serializer(), text)
    }

    override suspend fun bootstrap(platform: String): BootstrapState {
        val (code, text) = call(get(Endpoints.bootstrapUrl(baseUrl, platform)))
        ResponseMapping.assertOK(code, text)
        return termioJson.decodeFromString(BootstrapState.serializer(), text)
    }

    /**
     * Fetches the feature flags for [platform]. A flag is on only when its value is
     * the string `true`; a response without a `flags` object yields an empty map.
     */
    suspend fun featureFlags(platform: String = "android"): Map<String, Boolean> {
        val (code, text) = call(get(Endpoints.featureFlagsUrl(baseUrl, platform)))
        ResponseMapping.assertOK(code, text)
        val root = termioJson.parseToJsonElement(text).jsonObject
        val flags = root["flags"]?.jsonObject ?: return emptyMap()
        // Example: {"flags":{"a":true,"b":"true","c":1}} gives a true, b true and c false, since
        // contentOrNull reads both the boolean and the string as true.
        return flags.mapValues { (_, value) -> value.jsonPrimitive.contentOrNull == "true" }
    }

    /** Lists up to [limit] messages of [paneId] since [sinceMs]. */
    suspend fun messages(paneId: String, sinceMs: Long = 0, limit: Int = 200): List<RemoteMessage> =
        decodeEntries(call(get(Endpoints.messagesUrl(baseUrl, paneId, sinceMs, limit))))

    /** Lists up to [limit] messages of [paneId] before [beforeMs]. */
    suspend fun messagesBefore(paneId: String, beforeMs: Long, limit: Int = 100): List<RemoteMessage> =
        decodeEntries(call(get(Endpoints.messagesBeforeUrl(baseUrl, paneId, beforeMs, limit))))

    /** Exports up to [limit] messages since [sinceMs]. */
    suspend fun exportMessages(sinceMs: Long = 0, limit: Int = 1000): List<RemoteMessage> =
        decodeEntries(call(get(Endpoints.exportMessagesUrl(baseUrl, sinceMs, limit))))

    /**
     * Takes call's raw pair so the three message listings share one status check and decode. A
     * body without entries gives an empty list.
     */
    private fun decodeEntries(result: Pair<Int, String>): List<RemoteMessage> {
        val (code, text) = result
        ResponseMapping.assertOK(code, text)
        val entries = termioJson.parseToJsonElement(text).jsonObject["entries"]
            ?: return emptyList()
        return termioJson.decodeFromJsonElement(
            kotlinx.serialization.builtins.ListSerializer(RemoteMessage.serializer()),
            entries,
        )
    }

    /** Downloads the file for [token]. Returns the bytes and metadata. */
    suspend fun downloadFile(token: String): FileDownload = withContext(Dispatchers.IO) {
        // Bypasses call to read the body as bytes, so a 401 here does not clear the session.
        val request = get(Endpoints.fileDownloadUrl(baseUrl, token))
        client.newCall(request).execute().use { resp ->
            val code = resp.code
            if (code !in 200..299) {
                ResponseMapping.assertOK(resp.code, "")
            }
            val contentType = resp.header("Content-Type") ?: "application/octet-stream"
            val contentDisposition = resp.header("Content-Disposition") ?: ""
            // Only a quoted filename="..." is recognised; unquoted or filename* forms fall back to
            // file. Example: attachment; filename="a b.pdf" gives a b.pdf.
            val filename = Regex("filename=\"([^\"]+)\"").find(contentDisposition)?.groupValues?.get(1) ?: "file"
            val bytes = resp.body?.bytes() ?: throw RelayError.HttpStatus(resp.code.takeIf { it != 200 }?.let { it } ?: 204)
            FileDownload(bytes, contentType, filename)
        }
    }

    /** Absolute URL for a daemon image path, for an image loader. */
    fun imageUrl(daemonPath: String): HttpUrl = Endpoints.imageUrl(baseUrl, daemonPath)

    /** Absolute URL for an attachment token, for an attachment loader. */
    fun attachmentUrl(token: String): HttpUrl = Endpoints.fileDownloadUrl(baseUrl, token)

    /**
     * Builds a URL only; no request is made and no headers are attached.
     */
    fun attachmentThumbnailUrl(token: String): HttpUrl {
        return Endpoints.fileThumbnailUrl(baseUrl, token)
    }

    suspend fun paneSnapshot(paneId: String, daemonId: Int? = null): String {
        val request = get(Endpoints.paneSnapshotUrl(baseUrl, paneId, daemonId))
        val (code, body) = call(request)
        ResponseMapping.assertOK(code, body)
        // The snapshot may come wrapped in a JSON envelope `{"content":"..."}`;
        // fall back to the raw body when it can't be extracted.
        val extracted = runCatching {
            val el = termioJson.parseToJsonElement(body).jsonObject
            el["content"]?.jsonPrimitive?.contentOrNull
        }.getOrNull()
        // Unlike parseSnapshotInitial, a content that is JSON null also falls back to the raw body
        // here instead of becoming an empty string; seq and cols are dropped.
        return extracted ?: body
    }

    suspend fun paneSnapshotInitial(paneId: String, daemonId: Int? = null): SnapshotInitial {
        val request = get(Endpoints.paneSnapshotUrl(baseUrl, paneId, daemonId))
        val (code, body) = call(request)
        ResponseMapping.assertOK(code, body)
        return parseSnapshotInitial(body)
    }

    /**
     * onReconnecting is forwarded to the SSE client. The other streams below take a URL built once
     * when the flow is created.
     */
    fun paneSnapshotStream(
        paneId: String,
        onReconnecting: ((Boolean) -> Unit)? = null,
        sinceSeqProvider: (() -> Int?)? = null,
        daemonIdProvider: (() -> Int?)? = null,
    ): Flow<SnapshotStreamEvent> =
        sseClient.stream(
            // The URL is rebuilt on every (re)connect so the providers are read fresh.
            urlProvider = {
                Endpoints.paneSnapshotStreamUrl(
                    baseUrl,
                    paneId,
                    sinceSeqProvider?.invoke(),
                    daemonIdProvider?.invoke(),
                )
            },
            eventName = "snapshot",
            deserializer = SnapshotStreamEvent.serializer(),
            onReconnecting = onReconnecting,
        )

    /**
     * daemonId is fixed in the URL for the life of the returned flow.
     */
    fun paneListStream(daemonId: Int? = null): Flow<List<PaneEntry>> =
        sseClient.stream(
            Endpoints.paneListUrl(baseUrl, daemonId),
            eventName = "pane-list",
            deserializer = kotlinx.serialization.builtins.ListSerializer(PaneEntry.serializer()),
        )

    /**
     * The per-pane and all-pane status streams share the pane-status event name and decoder; only
     * the URL differs.
     */
    fun paneStatusStream(paneId: String): Flow<PaneStatusUpdate> =
        sseClient.stream(
            Endpoints.paneStatusUrl(baseUrl, paneId),
            eventName = "pane-status",
            deserializer = PaneStatusUpdate.serializer(),
        )

    fun paneStatusAllStream(): Flow<PaneStatusUpdate> =
        sseClient.stream(
            Endpoints.paneStatusAllUrl(baseUrl),
            eventName = "pane-status",
            deserializer = PaneStatusUpdate.serializer(),
        )

    fun conversationStream(paneId: String, limit: Int? = null, daemonId: Int? = null): Flow<ConversationStreamEvent> =
        sseClient.stream(
            Endpoints.conversationUrl(baseUrl, paneId, limit, daemonId),
            eventName = "conversation",
            deserializer = ConversationStreamEventSerializer,
        )

    fun fileInboxStream(onOpen: (suspend () -> Unit)? = null): Flow<FileIncomingEvent> =
        sseClient.stream(
            Endpoints.simple(baseUrl, "/api/files/inbox"),
            eventName = "file-incoming",
            deserializer = FileIncomingEvent.serializer(),
            onOpen = onOpen,
        )

    /**
     * Sends the inbox capability headers on the stream request, matching inboxGet.
     */
    fun inboxStream(onOpen: (suspend () -> Unit)? = null): Flow<InboxMessage> =
        sseClient.stream(
            Endpoints.simple(baseUrl, "/api/inbox/stream"),
            eventName = "inbox-message",
            deserializer = InboxMessage.serializer(),
            additionalHeaders = INBOX_CAPABILITY_HEADERS,
            onOpen = onOpen,
        )

    fun sessionsStream(
        daemonId: Int? = null,
        onReconnecting: ((Boolean) -> Unit)? = null,
    ): Flow<SessionsBoard> =
        sseClient.stream(
            Endpoints.sessionsStreamUrl(baseUrl, daemonId),
            eventName = "sessions-board",
            deserializer = SessionsBoard.serializer(),
            onReconnecting = onReconnecting,
        )

    /**
     * Passive control-channel listener. Collects the pane-status-all SSE
     * frames as raw frames and reconnects whenever the stream ends.
     * PaywallRequired is retried after a 5s pause; other errors propagate.
     */
    fun daemonControlStream(): Flow<DaemonControlFrame> =
        kotlinx.coroutines.flow.flow {
            // A stream that ends normally is reopened at once with no pause; the isActive check
            // ends the loop once the collector is cancelled.
            while (currentCoroutineContext().isActive) {
                try {
                    // This flow's own collector is the target, so decoded frames reach the caller
                    // directly without an intermediate buffer.
                    sseClient.rawFrameStream(Endpoints.paneStatusAllUrl(baseUrl))
                        .collect(DaemonControlCollector(this))
                } catch (e: RelayError.PaywallRequired) {
                    // The check skips the 5 s pause when cancellation is already under way.
                    if (currentCoroutineContext().isActive) delay(5000)
                }
            }
        }

    suspend fun fetchInboxThreads(): List<InboxThread> {
        val request = inboxGet(Endpoints.simple(baseUrl, "/api/inbox/threads"))
        val (code, body) = call(request)
        ResponseMapping.assertOK(code, body)
        return termioJson.decodeFromString(
            kotlinx.serialization.builtins.ListSerializer(InboxThread.serializer()),
            body,
        )
    }

    suspend fun fetchInboxMessages(
        slug: String,
        before: Double? = null,
        limit: Int = 50,
        after: Double? = null,
    ): List<InboxMessage> {
        // before and after are passed to the URL builder as Double ids; limit defaults to 50.
        val request = inboxGet(Endpoints.inboxMessagesUrl(baseUrl, slug, before, limit, after))
        val (code, body) = call(request)
        ResponseMapping.assertOK(code, body)
        return termioJson.decodeFromString(
            kotlinx.serialization.builtins.ListSerializer(InboxMessage.serializer()),
            body,
        )
    }

    /** Mark every inbox message in a thread (optionally up to an id) read. */
    suspend fun markInboxRead(slug: String, upToId: Double? = null) {
        // Without upToId the body is {}.
        val body = buildJsonObject { upToId?.let { put("upToId", it) } }
        val request = postJson(Endpoints.inboxReadUrl(baseUrl, slug), body)
        val (status, data) = call(request)
        ResponseMapping.assertOK(status, data)
    }

    /**
     * Delete an inbox thread. 404 (already gone) is treated as success.
     */
    suspend fun deleteInboxThread(slug: String) {
        val request = Request.Builder().url(Endpoints.inboxThreadUrl(baseUrl, slug)).delete().withAuth().build()
        val (status, data) = call(request)
        if (status == 404) return
        ResponseMapping.assertOK(status, data)
    }

    /** Bulk-archive a scope, returns the archived count (0 if absent or unparsable). */
    suspend fun archiveInboxThreads(scope: String): Int {
        val url = Endpoints.simple(baseUrl, "/api/inbox/threads/archive")
        val body = buildJsonObject { put("scope", scope) }
        val request = postJson(url, body)
        val (status, data) = call(request)
        ResponseMapping.assertOK(status, data)
        return runCatching {
            termioJson.parseToJsonElement(data).jsonObject["archived"]?.jsonPrimitive?.intOrNull
        }.getOrNull() ?: 0
    }

    /**
     * Reply to a thread, optionally with images. "forwardText" is only sent
     * when [forwardText] is false; missing mime types default to image/jpeg.
     */
    suspend fun replyToInboxThread(
        slug: String,
        text: String,
        images: List<ByteArray> = emptyList(),
        mimeTypes: List<String> = emptyList(),
        forwardText: Boolean = true,
    ): InboxMessage {
        val body = buildJsonObject {
            put("text", text)
            if (!forwardText) put("forwardText", false)
            if (images.isNotEmpty()) {
                putJsonArray("images") {
                    images.forEachIndexed { i, bytes ->
                        add(buildJsonObject {
                            // NO_WRAP keeps each image's base64 on one line, with no newlines
                            // inside the JSON string.
                            put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP))
                            put("mime", mimeTypes.getOrElse(i) { "image/jpeg" })
                        })
                    }
                }
            }
        }
        val request = postJson(Endpoints.inboxReplyUrl(baseUrl, slug), body)
        val (status, data) = call(request)
        ResponseMapping.assertOK(status, data)
        // Even after a 2xx, a reply without message throws RelayError.Message.
        val element = termioJson.parseToJsonElement(data).jsonObject["message"]
            ?: throw RelayError.Message("Reply response missing message")
        return termioJson.decodeFromJsonElement(InboxMessage.serializer(), element)
    }

    /** Fetch the sessions board, optionally for one daemon. */
    suspend fun fetchSessionsBoard(daemonId: Int? = null): SessionsBoard {
        val request = get(Endpoints.sessionsUrl(baseUrl, daemonId))
        val (status, data) = call(request)
        ResponseMapping.assertOK(status, data)
        return termioJson.decodeFromString(SessionsBoard.serializer(), data)
    }

    /** Bind a crew. Returns the new crewId. */
    suspend fun bindCrew(project: String, managerPaneId: String, memberPaneIds: List<String>): String {
        val body = buildJsonObject {
            put("project", project)
            put("managerPaneId", managerPaneId)
            putJsonArray("memberPaneIds") { memberPaneIds.forEach { add(it) } }
        }
        val body2 = crewCall("/api/crew/bind", body)
        // A crewId wins. Otherwise the body's error, or a fixed text, becomes RelayError.Message;
        // crewCall has already rejected ok:false bodies.
        body2["crewId"]?.jsonPrimitive?.contentOrNull?.let { return it }
        val error = body2["error"]?.jsonPrimitive?.contentOrNull ?: "Crew bind failed"
        throw RelayError.Message(error)
    }

    suspend fun restoreManager(project: String): String {
        val body = buildJsonObject {
            put("project", project)
        }
        val request = postJson(Endpoints.simple(baseUrl, "/api/crew/restore-manager"), body)
        // Runs outside call on a one-off client with 90 s call and read limits. newBuilder shares
        // restClient's pool and dispatcher, so logout's cancel sweep also sees this request.
        val (code, text) = withContext(Dispatchers.IO) {
            restClient.newBuilder()
                .callTimeout(90, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .build()
                .newCall(request)
                .execute()
                .use { response ->
                    if (response.code == 401) {
                        // A 401 clears the session only while the sent token is still stored, then
                        // the 401 status continues on to assertCrewOK.
                        tokenStore.clearIfCurrent(request.header("Authorization")?.removePrefix("Bearer ")) {
                            onUnauthorized()
                        }
                    }
                    response.code to (response.body?.string() ?: "")
                }
        }
        ResponseMapping.assertCrewOK(code, text)
        val obj = termioJson.parseToJsonElement(text).jsonObject
        // Same ok:false check as crewCall, applied here because this path does not go through it.
        if (obj["ok"]?.jsonPrimitive?.contentOrNull == "false") {
            throw RelayError.Message(obj["error"]?.jsonPrimitive?.contentOrNull ?: "Crew request failed")
        }
        // A success without crewId becomes RelayError.Message, using the body's error when
        // present.
        return obj["crewId"]?.jsonPrimitive?.contentOrNull
            ?: throw RelayError.Message(obj["error"]?.jsonPrimitive?.contentOrNull ?: "Crew restore-manager failed")
    }

    @Throws(RelayError.Message::class)
    suspend fun createCrew(
        project: String,
        size: Int,
        model: String,
        agent: String? = null,
        task: String?,
        agentRoot: String? = null,
        daemonId: Int? = null
    ): CrewCreateResult {
        val body = buildJsonObject {
            put("project", project)
            put("size", size)
            put("model", model)
            if (!agent.isNullOrEmpty()) put("agent", agent)
            if (!task.isNullOrEmpty()) put("task", task)
            if (!agentRoot.isNullOrEmpty()) put("agentRoot", agentRoot)
            if (daemonId != null) put("daemonId", daemonId)
        }
        val response = crewCall("/api/crew/create", body)
        val crewId = response["crewId"]?.jsonPrimitive?.contentOrNull
        if (crewId != null) {
            // Absent or malformed panes become an empty list; the result is still returned because
            // crewId was present.
            val panes = response["panes"]?.let {
                runCatching { termioJson.decodeFromJsonElement(ListSerializer(String.serializer()), it) }.getOrNull()
            }.orEmpty()
            return CrewCreateResult(crewId, panes)
        }
        throw RelayError.Message(response["error"]?.jsonPrimitive?.contentOrNull ?: "Crew create failed")
    }

    suspend fun fetchModelCatalog(): Map<String, List<AgentModelOption>> {
        val request = get(Endpoints.simple(baseUrl, "/api/crew/model-catalog"))
        val (code, text) = call(request)
        ResponseMapping.assertCrewOK(code, text)
        // A reply without a models object throws rather than returning an empty map.
        val models = termioJson.parseToJsonElement(text).jsonObject["models"]?.jsonObject
            ?: throw RelayError.Message("Fetch model catalog failed")
        // Entries without a value are dropped, and a missing label falls back to the value.
        // Example: {"x":[{"value":"m1"},{"label":"L"}]} gives x mapped to one option, m1 labelled
        // m1.
        return models.mapValues { (_, values) ->
            values.jsonArray.mapNotNull { element ->
                val value = element.jsonObject["value"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                AgentModelOption(value, element.jsonObject["label"]?.jsonPrimitive?.contentOrNull ?: value)
            }
        }
    }

    /** Ask the daemon to spawn `count` workers for the crew and return the new pane ids. */
    suspend fun addCoworker(crewId: String, agent: String?, model: String?, count: Int?): AddWorkerResult {
        val payload = buildJsonObject {
            put("crewId", crewId)
            if (!agent.isNullOrEmpty()) put("agent", agent)
            if (!model.isNullOrEmpty()) put("model", model)
            if (count != null) put("count", count)
        }
        val req = postJson(Endpoints.simple(baseUrl, "/api/crew/add-coworker"), payload)
        val (code, text) = call(req)
        // A 404 gets its own message before the generic crew status check runs.
        if (code == 404) {
            throw RelayError.Message("Daemon does not support add-coworker yet — update the daemon to enable this feature.")
        }
        ResponseMapping.assertCrewOK(code, text)
        val obj = termioJson.parseToJsonElement(text).jsonObject
        // Prefer the "paneIds" list; fall back to a single "paneId".
        var paneIds = obj["paneIds"]?.let {
            runCatching { termioJson.decodeFromJsonElement(ListSerializer(String.serializer()), it) }.getOrNull()
        } ?: obj["paneId"]?.jsonPrimitive?.contentOrNull?.let { listOf(it) } ?: emptyList()
        if (paneIds.isEmpty()) {
            val err = obj["error"]?.jsonPrimitive?.contentOrNull ?: "Add worker failed"
            throw RelayError.Message(err)
        }
        // Counts default from what came back: spawned to the number of ids, requested to the count
        // asked for, then to the id count. Example: 2 ids for count 3 with no counts in the reply
        // gives spawned 2, requested 3, partial false. partial accepts true in any letter case.
        val spawnedCount = obj["spawnedCount"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: paneIds.size
        val requestedCount = obj["requestedCount"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: count ?: paneIds.size
        val partial = obj["partial"]?.jsonPrimitive?.contentOrNull?.toBoolean() ?: false
        return AddWorkerResult(paneIds, spawnedCount, requestedCount, partial)
    }

    /** Create an agent group of `count` panes (an even number from 2 to 8). */
    suspend fun createAgentGroup(
        daemonId: Int,
        count: Int,
        model: String,
        windowName: String? = null,
        memberModel: String? = null,
    ): AgentGroupResult {
        // Valid counts are 2, 4, 6 and 8; any other value throws IllegalArgumentException before a
        // request is made.
        require(count in 2..8 && count % 2 == 0) { "Agent groups grow by 2 (2–8)." }
        val body = buildJsonObject {
            put("daemonId", daemonId)
            put("count", count)
            put("model", model)
            if (memberModel != null) put("memberModel", memberModel)
            // windowName is trimmed and left out when blank.
            if (!windowName.isNullOrBlank()) put("windowName", windowName.trim())
        }
        val json = crewCall("/api/agent-group/create", body)
        val windowId = json["windowId"]?.jsonPrimitive?.contentOrNull
        // windowId is the success marker. paneIds that are absent or not a string array become an
        // empty list.
        if (windowId != null) {
            val paneIds = json["paneIds"]?.let {
                runCatching { termioJson.decodeFromJsonElement(ListSerializer(String.serializer()), it) }.getOrNull()
            } ?: emptyList()
            return AgentGroupResult(windowId, paneIds)
        }
        val err = json["error"]?.jsonPrimitive?.contentOrNull ?: "Agent group create failed"
        throw RelayError.Message(err)
    }

    /** Grow an existing agent group by `count` panes. */
    suspend fun addToAgentGroup(daemonId: Int, windowId: String, count: Int = 2, model: String): AgentGroupResult {
        require(count in 2..8 && count % 2 == 0) { "Agent groups grow by 2 (2–8)." }
        val body = buildJsonObject {
            put("daemonId", daemonId)
            put("windowId", windowId)
            put("count", count)
            put("model", model)
        }
        val json = crewCall("/api/agent-group/add", body)
        // The result reuses the windowId passed in, not one read from the reply.
        val paneIds = json["paneIds"]?.let {
            runCatching { termioJson.decodeFromJsonElement(ListSerializer(String.serializer()), it) }.getOrNull()
        } ?: emptyList()
        return AgentGroupResult(windowId, paneIds)
    }

    /** Assign a task to a worker pane; returns the reported state, or "assigned". */
    suspend fun assignTask(paneId: String, task: String, crewId: String? = null): String {
        val payload = buildJsonObject {
            put("paneId", paneId)
            put("task", task)
            if (!crewId.isNullOrEmpty()) put("crewId", crewId)
        }
        val json = crewCall("/api/crew/assign", payload)
        // Returns the reply's state, or assigned when the reply has none.
        return json["state"]?.jsonPrimitive?.contentOrNull ?: "assigned"
    }

    /** Mark a worker pane's task as complete. */
    suspend fun completeTask(paneId: String) {
        val payload = buildJsonObject { put("paneId", paneId) }
        // The reply is not used beyond crewCall's checks.
        crewCall("/api/crew/complete", payload)
    }

    /** Re-prime the manager pane for [project]. Returns the resolved crewId, or "" if none. */
    suspend fun reprimeManager(project: String): String {
        val payload = buildJsonObject { put("project", project) }
        val json = crewCall("/api/crew/reprime", payload)
        return json["crewId"]?.jsonPrimitive?.contentOrNull ?: ""
    }

    suspend fun fetchNotifications(): List<PlatformNotification> {
        val response = call(get(Endpoints.simple(baseUrl, "/api/notifications")))
        ResponseMapping.assertOK(response.first, response.second)
        val root = termioJson.parseToJsonElement(response.second).jsonObject
        // A body without notifications gives an empty list.
        return root["notifications"]?.let {
            termioJson.decodeFromJsonElement(ListSerializer(PlatformNotification.serializer()), it)
        } ?: emptyList()
    }

    suspend fun markNotificationRead(id: String) {
        // Shares the read endpoint with markAllNotificationsRead: {id} marks one, {all:true} marks
        // every notification.
        val request = postJson(Endpoints.simple(baseUrl, "/api/notifications/read"), buildJsonObject { put("id", id) })
        val response = call(request)
        ResponseMapping.assertOK(response.first, response.second)
    }

    suspend fun markAllNotificationsRead() {
        val request = postJson(Endpoints.simple(baseUrl, "/api/notifications/read"), buildJsonObject { put("all", true) })
        val response = call(request)
        ResponseMapping.assertOK(response.first, response.second)
    }

    suspend fun deleteNotification(id: String) {
        val response = call(Request.Builder().url(Endpoints.simple(baseUrl, "/api/notifications/$id")).delete().withAuth().build())
        ResponseMapping.assertOK(response.first, response.second)
    }

    suspend fun clearNotifications(scope: String) {
        val request = postJson(Endpoints.simple(baseUrl, "/api/notifications/clear"), buildJsonObject { put("scope", scope) })
        val response = call(request)
        ResponseMapping.assertOK(response.first, response.second)
    }

    suspend fun setManagerModel(project: String, paneId: String, model: String) {
        // This and the crew calls that follow discard the reply; failures surface only through
        // crewCall's checks.
        crewCall("/api/crew/set-model", buildJsonObject { put("project", project); put("paneId", paneId); put("model", model) })
    }

    suspend fun disbandProject(project: String) {
        crewCall("/api/crew/disband", buildJsonObject { put("project", project) })
    }

    suspend fun renameCrew(crewId: String, displayName: String, daemonId: Int?) {
        crewCall("/api/crew/rename", buildJsonObject {
            put("crewId", crewId)
            put("displayName", displayName)
            if (daemonId != null) put("daemonId", daemonId)
        })
    }

    suspend fun removeCoworker(project: String, paneId: String) {
        crewCall("/api/crew/remove-member", buildJsonObject { put("project", project); put("paneId", paneId) })
    }

    // Crew endpoints may answer with a success status but {"ok": false, "error": ...} in the body.
    private suspend fun crewCall(path: String, body: JsonObject): JsonObject {
        val response = call(postJson(Endpoints.simple(baseUrl, path), body))
        // assertCrewOK checks the status first; a 2xx body that is not a JSON object then throws
        // from jsonObject.
        ResponseMapping.assertCrewOK(response.first, response.second)
        val root = termioJson.parseToJsonElement(response.second).jsonObject
        // Only ok given as false, boolean or string, trips this; a reply without ok passes.
        if (root["ok"]?.jsonPrimitive?.contentOrNull == "false") {
            throw RelayError.Message(root["error"]?.jsonPrimitive?.contentOrNull ?: "Crew request failed")
        }
        return root
    }

    companion object {
        internal fun testDeviceIdStore(): ClientDeviceIdStore = ClientDeviceIdStore.inMemory()

        /**
         * Same text as send's default submitKey.
         */
        const val SUBMIT_NORMAL: String = "C-m"

        internal const val SUBMIT_APPROVAL: String = "ESC[13u"

        // Capability headers sent with inbox requests.
        val INBOX_CAPABILITY_HEADERS = mapOf("X-Termio-Inbox-Caps" to "answer-marker")

        /**
         * JSON with a UTF-8 charset, used by postJson, patchTask, putAppearance and the ping/pong
         * bodies.
         */
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

        /**
         * 30 s for connect, call, read and write; the stream, send-status and socket clients above
         * start from restClient and change only some limits.
         */
        fun defaultRestClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        /**
         * Media type without a charset parameter, used by putPrefs and putRoutingConfig.
         */
        private val JSON = "application/json".toMediaType()
        private val RELAY_API_PATH_PREFIX = "/api/relay"
    }
}
