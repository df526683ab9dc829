package com.selderel.termio.network

import com.selderel.termio.model.termioJson
import com.selderel.termio.store.ClientDeviceIdStore
import com.selderel.termio.telemetry.FileSendTelemetry
import java.util.concurrent.TimeUnit
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class RelayClient(private val baseUrl: HttpUrl) : RelayApi {
    companion object {
        internal fun testDeviceIdStore(): ClientDeviceIdStore = ClientDeviceIdStore.inMemory()

        /**
         * callTimeout caps the whole call at 30 seconds, in addition to the per-phase timeouts.
         */
        fun defaultRestClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(30L, TimeUnit.SECONDS)
            .callTimeout(30L, TimeUnit.SECONDS)
            .readTimeout(30L, TimeUnit.SECONDS)
            .writeTimeout(30L, TimeUnit.SECONDS)
            .build()
    }

    suspend fun uploadFile(
        paneId: String,
        fileData: ByteArray,
        filename: String,
        mimeType: String,
        text: String = "",
        daemonId: Int? = null,
    ): List<String> {
        // Every call records httpInvoked once, then exactly one of httpCompleted or httpFailed,
        // including when delivery is pending.
        FileSendTelemetry.httpInvoked()
        try {
            val multipartBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("paneId", paneId)
                .addFormDataPart("text", text)
            // daemonId is sent only when non-null, and the file part always comes last.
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

            // The pending check runs before assertOK, so a pending 202 never reaches it; a 202
            // without that state falls through to normal parsing.
            val (statusCode, body) = call(request)
            // 202 with a pending delivery state: the relay accepted the file and
            // reports a delivery id to follow up on.
            if (statusCode == 202) {
                val deliveryState = ResponseMapping.field(body, "delivery_state")
                if (deliveryState == "pending") {
                    // A pending state with no delivery id cannot be followed up, so it becomes
                    // IndeterminateDelivery instead.
                    throw RelayError.FileDeliveryPending(
                        ResponseMapping.field(body, "delivery_id")
                            ?: throw RelayError.IndeterminateDelivery(IllegalStateException("missing file delivery id")),
                    )
                }
            }
            ResponseMapping.assertOK(statusCode, body)
            val json = termioJson.parseToJsonElement(body).jsonObject
            // A response without "paths" yields an empty list, not an error.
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
            // Pending delivery is rethrown unchanged; every other RelayError goes through
            // classifySendError.
            if (e is RelayError.FileDeliveryPending) throw e
            throw ResponseMapping.classifySendError(e)
        } catch (e: Exception) {
            FileSendTelemetry.httpFailed(e)
            // Any non-relay failure, such as IO or JSON parsing, leaves the outcome unknown.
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

    suspend fun sendKey(paneId: String, keys: List<String>) {
        val payload = buildJsonObject {
            put("paneId", paneId)
            putJsonArray("keys") {
                // Key order is preserved, and an empty list sends an empty array.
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
            // "force" is omitted entirely when null rather than sent as null.
            force?.let { put("force", it) }
        }

        val request = postJson(Endpoints.simple(baseUrl, "/api/pane/kill"), payload)
        val (statusCode, body) = call(request)
        // 409: recent activity; the server returns a key to confirm forced termination.
        if (statusCode == 409) {
            val response = termioJson.parseToJsonElement(body).jsonObject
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

}
