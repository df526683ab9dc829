package com.selderel.termio.network

import com.selderel.termio.model.AskUserQuestion
import com.selderel.termio.model.DeviceApproval
import com.selderel.termio.model.termioJson
import com.selderel.termio.security.DevicePairingSigner
import com.selderel.termio.store.AuthTokenStore
import com.selderel.termio.store.ClientDeviceIdStore
import com.selderel.termio.store.PairingCodeStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

// Client for the Termio relay server's REST, server-sent event and terminal WebSocket APIs.
class RelayClient(
    val baseUrl: HttpUrl,
    private val tokenStore: AuthTokenStore,
    private val restClient: OkHttpClient = defaultRestClient(),
    clientDeviceIdStore: ClientDeviceIdStore? = null,
    private val pairingSigner: DevicePairingSigner? = null,
    private val pairingCodeStore: PairingCodeStore = PairingCodeStore.inMemory(),
) : RelayApi {

    /**
     * Invoked from the IO dispatcher on any 401 outside the auth-entry routes, so the handler must
     * not assume the main thread.
     */
    var onUnauthorized: () -> Unit = {}

    private val client: OkHttpClient get() = restClient
    private val deviceIdStore: ClientDeviceIdStore = clientDeviceIdStore ?: testDeviceIdStore()

    override val currentLogin: StateFlow<String?> get() = tokenStore.currentLogin
    private val _deviceApproval = MutableStateFlow<DeviceApproval?>(null)
    val deviceApproval: StateFlow<DeviceApproval?> = _deviceApproval.asStateFlow()

    /**
     * The event stream stays open indefinitely, so call and read timeouts are disabled (0 means
     * none). On a 401 it hands back the token that stream used, so the store can decide whether
     * that token is still current before clearing it and signing out.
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
     * Send-status calls are capped at 6 seconds so they fail fast instead of waiting out the
     * 30-second default.
     */
    private val sendStatusClient: OkHttpClient by lazy {
        restClient.newBuilder()
            .callTimeout(6, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .build()
    }
    /** Dedicated socket client for terminal WebSocket IO. */
    val terminalWsClient: OkHttpClient by lazy {
        // Terminal sessions can sit idle for long stretches, so timeouts are disabled. Pings every
        // 20 seconds keep the socket alive, and a missed pong fails the connection instead of
        // leaving it hanging.
        restClient.newBuilder()
            .callTimeout(0, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .build()
    }

    var lastTasksFeedTruncated: Boolean = false
        private set

    fun deviceId(): String = deviceIdStore.deviceId()

    private fun authHeaders(): Map<String, String> =
        TermioAuthHeaders.forJwt(tokenStore.token())

    fun terminalAuthHeaders(): Map<String, String> = authHeaders()

    /**
     * header() replaces any existing value with the same name, so applying this twice never
     * duplicates auth headers.
     */
    private fun Request.Builder.withAuth(): Request.Builder = apply {
        // Attach the auth headers for the current token.
        authHeaders().forEach { (name, value) -> header(name, value) }
    }
    private suspend fun call(
        request: Request,
        // Let auth-entry calls take the response instead of signing the user out.
        skipAuthExpiry: Boolean = false,
        callClient: OkHttpClient = client,
    ): Pair<Int, String> = withContext(Dispatchers.IO) {
        // execute() blocks, which is why it runs inside the IO context. Network failures propagate
        // as exceptions rather than a status pair.
        val response = callClient.newCall(request).execute()
        response.use {
            // Report a rejected token, unless the route handles that response itself.
            if (!skipAuthExpiry && it.code == 401) onUnauthorized()
            // A response with no body is returned as an empty string.
            Pair(it.code, it.body?.string().orEmpty())
        }
    }

    private fun get(url: HttpUrl): Request = Request.Builder().url(url).withAuth().build()

    private fun inboxGet(url: HttpUrl): Request = Request.Builder()
        .url(url)
        .apply { INBOX_CAPABILITY_HEADERS.forEach { (name, value) -> header(name, value) } }
        .withAuth()
        .build()

    private fun postJson(url: HttpUrl, body: JsonObject): Request {
        val payload = termioJson.encodeToString(JsonObject.serializer(), body)
            .toRequestBody(JSON_MEDIA)
        return Request.Builder().url(url).post(payload).withAuth().build()
    }

    /**
     * OkHttp rejects a POST without a body, so an empty one is supplied.
     */
    private fun postEmpty(url: HttpUrl): Request =
        Request.Builder().url(url).post(ByteArray(0).toRequestBody(null)).withAuth().build()

    override suspend fun login(username: String, password: String): String {
        val body = buildJsonObject {
            put("username", username)
            put("password", password)
            putDeviceEnrollmentFields(this)
        }
        val request = postJson(Endpoints.simple(baseUrl, "/api/auth/login"), body)
        // A rejected login must not trigger the signed-out handler.
        val (status, data) = call(request, skipAuthExpiry = true)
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
        // Registration maps failures through registerError instead of assertOK. Any 2xx status
        // counts as success.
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
    override suspend fun pendingAgentAsks(paneId: String): List<AskUserQuestion> =
        withContext(Dispatchers.IO) {
            val request = get(Endpoints.pendingAgentAsksUrl(baseUrl, paneId))
            val (status, data) = call(request)
            ResponseMapping.assertOK(status, data)
            val root = termioJson.decodeFromString(JsonObject.serializer(), data)
            // A response without "asks" yields an empty list.
            val asksArray = root["asks"]?.jsonArray ?: return@withContext emptyList()
            asksArray.mapNotNull { element ->
                val obj = element.jsonObject
                // Entries missing askId or questions are skipped, but a non-object entry or a
                // non-array questions value throws.
                val askId = obj["askId"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                val questionsValue = obj["questions"] ?: return@mapNotNull null
                val questionsArr = questionsValue.jsonArray
                // The questions are rewrapped as {"questions": [...]}, the input shape that
                // fromInput reads.
                val inputJson = buildJsonObject { put("questions", questionsArr) }
                AskUserQuestion.fromInput(askId, inputJson)
            }
        }

    companion object {
        internal fun testDeviceIdStore(): ClientDeviceIdStore = ClientDeviceIdStore.inMemory()

        const val SUBMIT_NORMAL: String = "C-m"

        internal const val SUBMIT_APPROVAL: String = "ESC[13u"

        // Capability headers sent with inbox requests.
        val INBOX_CAPABILITY_HEADERS = mapOf("X-Termio-Inbox-Caps" to "answer-marker")

        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

        /**
         * Clients derived with newBuilder() keep these connect and write timeouts and share this
         * client's connection pool.
         */
        fun defaultRestClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
