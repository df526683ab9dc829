package com.selderel.termio.network

import com.selderel.termio.model.termioJson
import com.selderel.termio.store.ClientDeviceIdStore
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class RelayClient internal constructor(
    val baseUrl: HttpUrl,
) : RelayApi {
    companion object {
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

        // In-memory ClientDeviceIdStore for tests.
        internal fun testDeviceIdStore(): ClientDeviceIdStore = ClientDeviceIdStore.inMemory()

        fun defaultRestClient(): OkHttpClient =
            OkHttpClient.Builder()
                // Bound connection setup, the whole call, and the read and
                // write phases so a stalled transfer can't hang the caller.
                .connectTimeout(30, TimeUnit.SECONDS)
                .callTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()
    }

    suspend fun pingConnection(): Double? = withContext(Dispatchers.IO) {
        val clientTs = System.currentTimeMillis().toDouble()
        val pingReq =
            Request.Builder()
                .url(Endpoints.simple(baseUrl, "/api/connection/ping"))
                .header("x-client-ts", clientTs.toLong().toString())
                .withAuth()
                .build()
        // Any HTTP response counts as a successful ping because the status code is never checked.
        // The empty use block only closes the response.
        val pingResult = runCatching { client.newCall(pingReq).execute().use { } }
        // If the ping fails, no pong is sent and the caller gets null.
        if (pingResult.exceptionOrNull() != null) return@withContext null
        // Measured after the response is closed, so it covers the whole round trip. For example,
        // clientTs 1000 and now 1045 give rttMs 45.0.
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
        // A pong failure is ignored, and the measured RTT is still returned.
        runCatching { client.newCall(pongReq).execute().use { } }

        rttMs
    }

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
                put("createdAtMs", System.currentTimeMillis())
                // When daemonId is null the key is left out, not sent as JSON null.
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
        // Errors here are not reclassified; whatever call or assertOK throws reaches the caller.
        val (code, body) = call(req, client = sendStatusClient)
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
        // An empty list sends nothing and throws nothing.
        if (images.isEmpty()) return
        try {
            // Taken once so every image of one entry carries the same timestamp.
            val createdAtMs = System.currentTimeMillis()
            // Images go one at a time under a shared entryUuid. A failure stops the rest, but
            // earlier images have already been posted.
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
        // Only a type ending in "png" gets a png name. Every other type, such as "image/webp", is
        // named jpg.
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
        val (code, responseBody) = call(req)
        ResponseMapping.assertOK(code, responseBody)
    }
}
