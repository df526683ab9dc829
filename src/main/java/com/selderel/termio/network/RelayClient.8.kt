package com.selderel.termio.network

import com.selderel.termio.model.ConnectedMacInfo
import com.selderel.termio.model.ConnectionHealth
import com.selderel.termio.model.TmuxSourceListResponse
import com.selderel.termio.model.TmuxSourceSetResponse
import com.selderel.termio.model.TunnelEntry
import com.selderel.termio.model.termioJson
import com.selderel.termio.store.AuthTokenStore
import com.selderel.termio.store.ClientDeviceIdStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class RelayClient(baseUrl: String, private val tokenStore: AuthTokenStore, private val deviceIdStore: ClientDeviceIdStore, httpClient: OkHttpClient? = null) : RelayApi {
    val baseUrl: HttpUrl

    /**
     * Each call checks the status with ResponseMapping.assertOK before decoding, so an error body
     * is never parsed as the response type.
     */
    override suspend fun tmuxSourceList(daemonId: Int?): TmuxSourceListResponse {
        val request = get(Endpoints.tmuxSourceUrl(baseUrl, daemonId))
        val (code, body) = call(request)
        ResponseMapping.assertOK(code, body)
        return termioJson.decodeFromString(TmuxSourceListResponse.serializer(), body)
    }

    override suspend fun tmuxSourceSet(value: String, daemonId: Int?): TmuxSourceSetResponse {
        val body = buildJsonObject {
            put("value", value)
            // When daemonId is null, the key is left out rather than sent as a JSON null.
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
        // The DELETE request is built here and authorized through withAuth before build.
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
        // userId is stored only after the status check and decoding succeed, so a failed check
        // leaves the stored value unchanged.
        tokenStore.userId = health.userId
        return health
    }

    // Looks up the latest build for the channel in the public release list; null on any failure.
    override suspend fun checkForUpdate(channel: String): Int? = withContext(Dispatchers.IO) {
        try {
            // encodedPath replaces the whole path, so any path prefix in baseUrl is dropped for
            // this URL.
            val url = baseUrl.newBuilder().encodedPath("/downloads/releases.json").build()
            // No withAuth here, so the release list is fetched without credentials.
            val req = Request.Builder().url(url).build()
            // use closes the response. A non-2xx status yields null instead of throwing.
            val text = client.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) resp.body?.string() else null
            }
            if (text != null) {
                val releases = termioJson.decodeFromString(ListSerializer(ReleaseEntry.serializer()), text)
                // The first entry whose channel matches wins, so the order of entries in the list
                // decides the build.
                releases.firstOrNull { it.channel == channel }?.build
            } else {
                null
            }
        } catch (e: Throwable) {
            null
        }
    }

    companion object {
        // Test-only helper.
        internal fun testDeviceIdStore(): ClientDeviceIdStore = ClientDeviceIdStore.inMemory()

        /**
         * REST client with 30-second connect, call, read and write timeouts.
         */
        fun defaultRestClient(): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .callTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()
    }
}
