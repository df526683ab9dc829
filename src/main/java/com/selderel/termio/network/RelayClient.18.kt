package com.selderel.termio.network

import com.selderel.termio.model.PlatformNotification
import com.selderel.termio.model.termioJson
import com.selderel.termio.store.ClientDeviceIdStore
import java.util.concurrent.TimeUnit
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class RelayClient(
    private val baseUrl: HttpUrl,
) : RelayApi {

    suspend fun fetchNotifications(): List<PlatformNotification> {
        val response = call(get(Endpoints.simple(baseUrl, "/api/notifications")))
        // The status is checked before parsing, so an error body is never parsed as JSON.
        ResponseMapping.assertOK(response.first, response.second)
        val root = termioJson.parseToJsonElement(response.second).jsonObject
        // A body without "notifications" yields an empty list rather than an error.
        return root["notifications"]?.let {
            termioJson.decodeFromJsonElement(ListSerializer(PlatformNotification.serializer()), it)
        } ?: emptyList()
    }

    suspend fun markNotificationRead(id: String) {
        val request = postJson(Endpoints.simple(baseUrl, "/api/notifications/read"), buildJsonObject { put("id", id) })
        val response = call(request)
        ResponseMapping.assertOK(response.first, response.second)
    }

    suspend fun markAllNotificationsRead() {
        // Shares the single-read endpoint; "all" takes the place of "id".
        val request = postJson(Endpoints.simple(baseUrl, "/api/notifications/read"), buildJsonObject { put("all", true) })
        val response = call(request)
        ResponseMapping.assertOK(response.first, response.second)
    }

    suspend fun deleteNotification(id: String) {
        val response = call(withAuth(Request.Builder().url(Endpoints.simple(baseUrl, "/api/notifications/$id")).delete()).build())
        ResponseMapping.assertOK(response.first, response.second)
    }

    suspend fun clearNotifications(scope: String) {
        val request = postJson(Endpoints.simple(baseUrl, "/api/notifications/clear"), buildJsonObject { put("scope", scope) })
        val response = call(request)
        ResponseMapping.assertOK(response.first, response.second)
    }

    suspend fun setManagerModel(project: String, paneId: String, model: String) {
        crewCall("/api/crew/set-model", buildJsonObject { put("project", project); put("paneId", paneId); put("model", model) })
    }

    suspend fun disbandProject(project: String) {
        crewCall("/api/crew/disband", buildJsonObject { put("project", project) })
    }

    suspend fun renameCrew(crewId: String, displayName: String, daemonId: Int?) {
        crewCall("/api/crew/rename", buildJsonObject {
            put("crewId", crewId)
            put("displayName", displayName)
            // A null daemonId leaves the key out entirely instead of sending JSON null.
            if (daemonId != null) put("daemonId", daemonId)
        })
    }

    suspend fun removeCoworker(project: String, paneId: String) {
        crewCall("/api/crew/remove-member", buildJsonObject { put("project", project); put("paneId", paneId) })
    }

    // Crew endpoints may answer with a success status but {"ok": false, "error": ...} in the body.
    private suspend fun crewCall(path: String, body: JsonObject): JsonObject {
        val response = call(postJson(Endpoints.simple(baseUrl, path), body))
        ResponseMapping.assertCrewOK(response.first, response.second)
        val root = termioJson.parseToJsonElement(response.second).jsonObject
        // Content of a JSON boolean false, or the string "false", both match. A missing or
        // non-primitive "ok" passes as success.
        if (root["ok"]?.jsonPrimitive?.contentOrNull == "false") {
            // Falls back to a fixed message when "error" is absent or not a primitive.
            throw RelayError.Message(root["error"]?.jsonPrimitive?.contentOrNull ?: "Crew request failed")
        }
        return root
    }

    companion object {
        val INBOX_CAPABILITY_HEADERS = mapOf(
            "X-Termio-Capabilities" to PlatformNotification.INBOX_CAPABILITY_HEADER,
        )

        internal fun testDeviceIdStore(): ClientDeviceIdStore = ClientDeviceIdStore.inMemory()

        /**
         * callTimeout bounds the whole call, so a request can fail at 30 s even when no single
         * connect, read or write phase reaches its own 30 s limit.
         */
        fun defaultRestClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
