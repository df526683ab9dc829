package com.selderel.termio.network

import android.os.Build
import com.selderel.termio.model.AuthResponse
import com.selderel.termio.model.DeviceApproval
import com.selderel.termio.model.DeviceApprovalStatus
import com.selderel.termio.model.termioJson
import com.selderel.termio.security.DevicePairingSigner
import com.selderel.termio.store.AuthTokenStore
import com.selderel.termio.store.ClientDeviceIdStore
import com.selderel.termio.store.PairingCodeStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

class RelayClient(
    private val baseUrl: HttpUrl,
    internal val tokenStore: AuthTokenStore,
    private val restClient: OkHttpClient = RelayClient.defaultRestClient(),
    private val pairingSigner: DevicePairingSigner? = null,
    private val pairingCodeStore: PairingCodeStore,
    private val deviceIdStore: ClientDeviceIdStore
) : RelayApi {

    companion object {
        val INBOX_CAPABILITY_HEADERS = mapOf("X-Multi-Server-Capabilities" to "inbox_events")

        /**
         * The callTimeout caps the whole call at 30 seconds, however the connect, read and write
         * phases add up.
         */
        fun defaultRestClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(30L, TimeUnit.SECONDS)
            .callTimeout(30L, TimeUnit.SECONDS)
            .readTimeout(30L, TimeUnit.SECONDS)
            .writeTimeout(30L, TimeUnit.SECONDS)
            .build()

        internal fun testDeviceIdStore(): ClientDeviceIdStore = ClientDeviceIdStore.inMemory()
    }

    private val _deviceApproval = MutableStateFlow<DeviceApproval?>(null)

    override suspend fun completeDeviceRecovery() {
        val request = postEmpty(Endpoints.simple(baseUrl, "/api/devices/recovery/complete"))
        val (status, data) = call(request)
        ResponseMapping.assertOK(status, data)
        // The approval state is reset only after the server returns OK.
        _deviceApproval.value = null
    }

    suspend fun approvePairingRequest(requestId: String, requesterPublicKeyBase64: String, code: String) {
        // Only installs with a signer can approve. The signature binds the request id, the
        // requester's key and the code together.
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

    override suspend fun clearLocalSession() {
        tokenStore.clear()
        _deviceApproval.value = null
    }

    override suspend fun logout() {
        // The request is built before the token store is cleared so that it still carries this
        // session's Authorization header, which is used both for the server call and to find other
        // calls to cancel.
        val request = postEmpty(Endpoints.simple(baseUrl, "/api/auth/logout"))
        tokenStore.clear()
        _deviceApproval.value = null
        // Cancel running and queued calls that still carry this session's token.
        request.header("Authorization")?.let { authorization ->
            (restClient.dispatcher.runningCalls() + restClient.dispatcher.queuedCalls())
                .filter { it.request().header("Authorization") == authorization }
                .forEach(Call::cancel)
        }
        // Local logout remains complete even if the server call fails.
        runCatching {
            call(request)
        }
    }

    override suspend fun deleteAccount() {
        val request = Request.Builder().url(Endpoints.simple(baseUrl, "/api/account")).delete().withAuth().build()
        val (status, data) = call(request)
        ResponseMapping.assertOK(status, data)
        // The local session is cleared only after the server confirms the deletion. A failed
        // delete throws and leaves the user signed in.
        tokenStore.clear()
        _deviceApproval.value = null
    }

    private fun saveAuth(data: String): String {
        val resp = termioJson.decodeFromString(AuthResponse.serializer(), data)
        tokenStore.save(resp.token, resp.displayedLogin, resp.user.id)
        _deviceApproval.value = resp.deviceStatus
        return resp.displayedLogin
    }

    /**
     * A pending status shows the locally stored pairing code. Any other status discards that code,
     * so it is never shown again once pairing resolves.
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

    private fun putDeviceEnrollmentFields(body: JsonObjectBuilder) {
        body.put("deviceId", deviceIdStore.deviceId())
        body.put("platform", "android")
        // The trim drops the stray space when a field is empty. For example, "" and "Pixel" give "
        // Pixel", which is sent as "Pixel".
        body.put("deviceName", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
        body.put("appVersion", "0.1.195")
        body.put("appBuild", "221")
    }

    /**
     * If the body is not JSON or has no string "error" field, the message is null rather than an
     * exception being thrown.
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
        val (status, data) = call(req, true)
        if (status !in 200..299) throw registerError(status, data)
    }

    override suspend fun confirmPasswordReset(email: String, code: String, password: String, confirmPassword: String) {
        val body = buildJsonObject {
            // Email and code are trimmed, but both passwords are sent exactly as typed, so leading
            // or trailing spaces stay part of the password.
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
        val (status, data) = call(req, true)
        if (status !in 200..299) throw registerError(status, data)
    }

}
