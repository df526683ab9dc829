package com.selderel.termio.network

import com.selderel.termio.model.DaemonEntry
import com.selderel.termio.model.DaemonPortsResponse
import com.selderel.termio.model.PaneEntry
import com.selderel.termio.model.TargetGrantResponse
import com.selderel.termio.model.TaskItem
import com.selderel.termio.model.termioJson
import com.selderel.termio.store.ClientDeviceIdStore
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

class RelayClient(
    private val baseUrl: HttpUrl,
) : RelayApi {
    /**
     * Sends only the action; the server's reply is returned as the updated task.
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
            // The images key is left out entirely when the list is empty, not sent as an empty
            // array.
            if (images.isNotEmpty()) {
                putJsonArray("images") {
                    // Each pair is (base64 data, file extension), in that order.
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

    private suspend fun patchTask(id: String, body: JsonObject): TaskItem {
        val request = Request.Builder()
            .url(Endpoints.taskByIdUrl(baseUrl, id))
            .patch(termioJson.encodeToString(JsonObject.serializer(), body).toRequestBody(JSON_MEDIA))
            .withAuth()
            .build()
        // Named body0 because the parameter body is still in scope.
        val (code, body0) = call(request)
        // Checked before decoding, so an error body is never parsed as a TaskItem.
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
        // On success the response body is not read further; only the status check matters.
        ResponseMapping.assertOK(code, body)
    }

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

    suspend fun fetchDaemonPorts(daemonId: Int): DaemonPortsResponse {
        val (code, body) = call(get(Endpoints.simple(baseUrl, "/api/daemons/$daemonId/ports")))
        ResponseMapping.assertOK(code, body)
        return termioJson.decodeFromString(DaemonPortsResponse.serializer(), body)
    }

    suspend fun requestTargetGrant(daemonId: Int): TargetGrantResponse {
        val body = buildJsonObject { put("daemonId", daemonId) }
        // Named raw because body already holds the request JSON.
        val (code, raw) = call(postJson(Endpoints.simple(baseUrl, "/api/grants/request"), body))
        ResponseMapping.assertOK(code, raw)
        return termioJson.decodeFromString(TargetGrantResponse.serializer(), raw)
    }

    suspend fun targetGrantStatus(daemonId: Int): TargetGrantResponse {
        // The query parameter goes through HttpUrl's builder, which encodes it.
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

    companion object {
        /**
         * UTF-8 is stated explicitly so the server decodes the note and label the same way they
         * were encoded.
         */
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

        /**
         * In-memory device-id store for tests.
         */
        internal fun testDeviceIdStore(): ClientDeviceIdStore = ClientDeviceIdStore.inMemory()

        /**
         * callTimeout bounds the whole call, including connecting, redirects and reading the body,
         * so a call fails after 30 seconds in total even when no single phase reaches its own
         * limit.
         */
        fun defaultRestClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
