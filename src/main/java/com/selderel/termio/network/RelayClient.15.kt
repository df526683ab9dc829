package com.selderel.termio.network

import android.util.Base64
import com.selderel.termio.model.InboxMessage
import com.selderel.termio.model.SessionsBoard
import com.selderel.termio.model.termioJson
import com.selderel.termio.store.ClientDeviceIdStore
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class RelayClient : RelayApi {
    private val baseUrl: HttpUrl

    companion object {
        internal fun testDeviceIdStore(): ClientDeviceIdStore = ClientDeviceIdStore.inMemory()

        /**
         * callTimeout caps the whole call, not just one phase, at 30 seconds.
         */
        fun defaultRestClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /** Mark every inbox message in a thread (optionally up to an id) read. */
    suspend fun markInboxRead(slug: String, upToId: Double? = null) {
        // A null upToId sends an empty object, so the whole thread is marked read.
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
        // Returning on 404 before assertOK lets deleting an already-removed thread succeed instead
        // of raising an error.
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
        // A missing, non-numeric or unparsable "archived" value yields 0 instead of throwing,
        // because assertOK has already accepted the status.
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
            // The key is left out when forwardText is true, so the body only ever carries
            // "forwardText": false.
            if (!forwardText) put("forwardText", false)
            if (images.isNotEmpty()) {
                putJsonArray("images") {
                    images.forEachIndexed { i, bytes ->
                        add(buildJsonObject {
                            // NO_WRAP keeps line breaks out of the base64 text inside the JSON
                            // string.
                            put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP))
                            // If mimeTypes is shorter than images, the remaining images get
                            // image/jpeg; extra mime entries are ignored.
                            put("mime", mimeTypes.getOrElse(i) { "image/jpeg" })
                        })
                    }
                }
            }
        }
        val request = postJson(Endpoints.inboxReplyUrl(baseUrl, slug), body)
        val (status, data) = call(request)
        ResponseMapping.assertOK(status, data)
        // A success status without a "message" object is still treated as a failure.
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
        // A crewId ends the call; otherwise the server's "error" text, or a default message, is
        // thrown.
        body2["crewId"]?.jsonPrimitive?.contentOrNull?.let { return it }
        val error = body2["error"]?.jsonPrimitive?.contentOrNull ?: "Crew bind failed"
        throw RelayError.Message(error)
    }

}
