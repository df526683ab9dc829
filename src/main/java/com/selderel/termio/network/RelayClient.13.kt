package com.selderel.termio.network

import com.selderel.termio.model.AccountEntitlement
import com.selderel.termio.model.BootstrapState
import com.selderel.termio.model.RemoteMessage
import com.selderel.termio.model.StripeMobileIntent
import com.selderel.termio.model.termioJson
import com.selderel.termio.store.ClientDeviceIdStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * HTTP client for the TermIO relay's REST API.
 */
class RelayClient(
    val baseUrl: HttpUrl,
) : RelayApi {
    suspend fun markEntitlementNoticeSeen(notice: String): AccountEntitlement {
        // The language tag comes from the default locale, for example "en-US".
        val url = Endpoints.simple(baseUrl, "/api/me/entitlement/notice-seen").newBuilder()
            .addQueryParameter("lang", Locale.getDefault().toLanguageTag())
            .build()
        val (code, text) = call(postJson(url, buildJsonObject { put("notice", notice) }))
        // The status is checked before decoding, so an error body is never parsed as an
        // entitlement.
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
        // A JSON true and the string "true" both have content "true", so both count as on. A
        // nested object or array as a value makes jsonPrimitive throw.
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

    private fun decodeEntries(result: Pair<Int, String>): List<RemoteMessage> {
        val (code, text) = result
        ResponseMapping.assertOK(code, text)
        // A missing entries key gives an empty list. A present but malformed value still fails to
        // decode.
        val entries = termioJson.parseToJsonElement(text).jsonObject["entries"]
            ?: return emptyList()
        return termioJson.decodeFromJsonElement(
            kotlinx.serialization.builtins.ListSerializer(RemoteMessage.serializer()),
            entries,
        )
    }

    /** Downloads the file for [token]. Returns the bytes and metadata. */
    suspend fun downloadFile(token: String): FileDownload = withContext(Dispatchers.IO) {
        val request = get(Endpoints.fileDownloadUrl(baseUrl, token))
        // execute() blocks, which is why this runs on Dispatchers.IO. use closes the response even
        // when a throw happens.
        getClient().newCall(request).execute().use { resp ->
            val code = resp.code
            // The error body is never read here, so assertOK sees an empty text for non-2xx codes.
            if (code !in 200..299) {
                ResponseMapping.assertOK(resp.code, "")
            }
            val contentType = resp.header("Content-Type") ?: "application/octet-stream"
            val contentDisposition = resp.header("Content-Disposition") ?: ""
            // Only a quoted filename="..." is matched. An unquoted value or a missing header falls
            // back to "file".
            val filename = Regex("filename=\"([^\"]+)\"").find(contentDisposition)?.groupValues?.get(1) ?: "file"
            // A 2xx response without a body throws HttpStatus carrying its own code, except 200,
            // which is reported as 204. For example, 201 gives HttpStatus(201) and 200 gives
            // HttpStatus(204).
            val bytes = resp.body?.bytes() ?: throw RelayError.HttpStatus(resp.code.takeIf { it != 200 }?.let { it } ?: 204)
            FileDownload(bytes, contentType, filename)
        }
    }

    /** Absolute URL for a daemon image path, for an image loader. */
    fun imageUrl(daemonPath: String): HttpUrl = Endpoints.imageUrl(baseUrl, daemonPath)

    /** Absolute URL for an attachment token, for an attachment loader. */
    fun attachmentUrl(token: String): HttpUrl = Endpoints.fileDownloadUrl(baseUrl, token)

    companion object {
        val INBOX_CAPABILITY_HEADERS = mapOf("X-TermIO-Inbox-Lease-Capability" to "1")
        // callTimeout bounds the whole call, while the other timeouts apply to each phase
        // separately.
        fun defaultRestClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        internal fun testDeviceIdStore(): ClientDeviceIdStore = ClientDeviceIdStore.inMemory()
    }
}
