package com.selderel.termio.network

import com.selderel.termio.model.DeviceApproval
import com.selderel.termio.model.DeviceApprovalStatus
import com.selderel.termio.model.termioJson
import com.selderel.termio.security.DevicePairingSigner
import com.selderel.termio.store.AuthTokenStore
import com.selderel.termio.store.ClientDeviceIdStore
import com.selderel.termio.store.PairingCodeStore
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class RelayClient : RelayApi {
    private val baseUrl: HttpUrl
    private val tokenStore: AuthTokenStore

    private val pairingSigner: DevicePairingSigner?
    private val pairingCodeStore: PairingCodeStore
    private val deviceIdStore: ClientDeviceIdStore

    private val _deviceApproval = MutableStateFlow<DeviceApproval?>(null)

    override suspend fun loginWithGoogle(idToken: String): String {
        val body = buildJsonObject {
            put("id_token", idToken)
            putDeviceEnrollmentFields(this)
        }
        val request =
            postJson(
                url = Endpoints.simple(baseUrl = baseUrl, path = "/api/auth/google"),
                body = body,
            )
        val (status, data) = call(request = request, authorized = true)
        if (status !in 200..299) throw registerError(status = status, data = data)
        return saveAuth(data = data)
    }

    override suspend fun me(): String {
        val request =
            get(
                url = Endpoints.simple(
                    baseUrl = baseUrl,
                    path = "/api/auth/me",
                ),
            )
        // The token is read from the outgoing request, so the identity below is written only if
        // the store still holds the token this call was sent with.
        val requestToken = request.header("Authorization")?.removePrefix("Bearer ")
        val (status, data) = call(request = request)
        ResponseMapping.assertOK(status = status, data = data)
        val json = termioJson.parseToJsonElement(data).jsonObject
        // The display name falls back from username to login to email, then to "unknown", so it is
        // never null.
        val user = json["username"]?.jsonPrimitive?.contentOrNull
            ?: json["login"]?.jsonPrimitive?.contentOrNull
            ?: json["email"]?.jsonPrimitive?.contentOrNull
            ?: "unknown"
        val userId = json["id"]?.jsonPrimitive?.intOrNull
        if (!tokenStore.updateIdentityIfCurrent(
                expectedToken = requestToken,
                login = user,
                userId = userId,
            )
        ) {
            // Inside coroutines this exception counts as cancellation, so a session replaced
            // mid-check ends the call instead of showing up as an auth failure.
            throw CancellationException("session replaced during auth check")
        }
        // Update device approval state from deviceStatus in /me response
        val deviceStatus = json["deviceStatus"]?.jsonPrimitive?.contentOrNull
        // A missing deviceStatus leaves the last approval state as it was, while any unlisted
        // value clears it to null.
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
        ResponseMapping.assertOK(status = status, data = data)
        return retainPairingCode(
            termioJson.decodeFromString(DeviceApproval.serializer(), data))
    }

    /** Enroll current device. */
    suspend fun enrollDevice(): DeviceApproval {
        // Because of the safe call, the arguments are not evaluated without a signer, so the
        // pairing code is replaced only when a proof is built.
        val pairingProof = pairingSigner?.enrollmentProof(
            enrollmentAudience = deviceIdStore.deviceId(),
            currentCode = pairingCodeStore.replace(),
        )
        val body = buildJsonObject {
            putDeviceEnrollmentFields(this)
            // Without a signer, enrollment sends only the device fields and no pairing fields.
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
        ResponseMapping.assertOK(status = status, data = data)
        val parsed = termioJson.parseToJsonElement(data).jsonObject
        val token = parsed["token"]?.jsonPrimitive?.contentOrNull
        // The token is optional; when present, the current login and userId are kept with it so
        // the identity is not lost.
        if (token != null) {
            tokenStore.save(token, tokenStore.currentLogin.value, tokenStore.userId())
        }
        // This decodes from the element already parsed rather than parsing the body again.
        return retainPairingCode(
            termioJson.decodeFromJsonElement(DeviceApproval.serializer(), parsed))
    }

    override suspend fun enrollCurrentDevice(): DeviceApproval = enrollDevice()

    override suspend fun requestDeviceRecovery() {
        val request = postEmpty(
            url = Endpoints.simple(baseUrl, "/api/devices/recovery/request"),
        )
        val (status, data) = call(request = request)
        ResponseMapping.assertOK(status = status, data = data)
    }

    override suspend fun confirmDeviceRecovery(code: String): Long {
        val body = buildJsonObject { put("code", code) }
        val request = postJson(
            url = Endpoints.simple(baseUrl, "/api/devices/recovery/confirm"),
            body = body,
        )
        val (status, data) = call(request = request)
        ResponseMapping.assertOK(status = status, data = data)
        val parsed = termioJson.parseToJsonElement(data).jsonObject
        // readyAt may arrive as a JSON number or string: both 120 and "120" give 120L. A missing
        // or non-integer value throws.
        return (parsed["readyAt"]?.jsonPrimitive?.contentOrNull)?.toLongOrNull()
            ?: error("Recovery hold response omitted readyAt")
    }

    companion object {
        internal fun testDeviceIdStore(): ClientDeviceIdStore = ClientDeviceIdStore.inMemory()

        /**
         * callTimeout caps the whole call, so a request never runs past 30 seconds even when each
         * phase stays under its own limit.
         */
        fun defaultRestClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
