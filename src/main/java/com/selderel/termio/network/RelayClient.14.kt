package com.selderel.termio.network

import com.selderel.termio.model.ConversationStreamEvent
import com.selderel.termio.model.ConversationStreamEventSerializer
import com.selderel.termio.model.DaemonControlFrame
import com.selderel.termio.model.FileIncomingEvent
import com.selderel.termio.model.InboxMessage
import com.selderel.termio.model.InboxThread
import com.selderel.termio.model.PaneEntry
import com.selderel.termio.model.PaneStatusUpdate
import com.selderel.termio.model.SessionsBoard
import com.selderel.termio.model.SnapshotStreamEvent
import com.selderel.termio.model.termioJson
import com.selderel.termio.store.ClientDeviceIdStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

class RelayClient(
    val baseUrl: HttpUrl,
    val sseClient: SSEClient,
) : RelayApi {

    fun attachmentThumbnailUrl(token: String): HttpUrl {
        return Endpoints.fileThumbnailUrl(baseUrl, token)
    }

    suspend fun paneSnapshot(paneId: String, daemonId: Int? = null): String {
        val request = get(Endpoints.paneSnapshotUrl(baseUrl, paneId, daemonId))
        val (code, body) = call(request)
        ResponseMapping.assertOK(code, body)
        // The snapshot may come wrapped in a JSON envelope `{"content":"..."}`;
        // fall back to the raw body when it can't be extracted.
        val extracted = runCatching {
            // jsonObject throws for arrays and primitives. runCatching turns that into the
            // raw-body fallback.
            val el = termioJson.parseToJsonElement(body).jsonObject
            el["content"]?.jsonPrimitive?.contentOrNull
        }.getOrNull()
        // A body that isn't a JSON object, or an object with no string "content" (missing or
        // null), is returned unchanged, so a bare text snapshot passes through as is.
        return extracted ?: body
    }

    suspend fun paneSnapshotInitial(paneId: String, daemonId: Int? = null): SnapshotInitial {
        val request = get(Endpoints.paneSnapshotUrl(baseUrl, paneId, daemonId))
        val (code, body) = call(request)
        ResponseMapping.assertOK(code, body)
        return parseSnapshotInitial(body)
    }

    fun paneSnapshotStream(
        paneId: String,
        onReconnecting: ((Boolean) -> Unit)? = null,
        sinceSeqProvider: (() -> Int?)? = null,
        daemonIdProvider: (() -> Int?)? = null,
    ): Flow<SnapshotStreamEvent> =
        sseClient.stream(
            // The URL is rebuilt on every (re)connect so the providers are read fresh.
            path = {
                Endpoints.paneSnapshotStreamUrl(
                    baseUrl,
                    paneId,
                    sinceSeqProvider?.invoke(),
                    daemonIdProvider?.invoke(),
                )
            },
            defaultEventName = "snapshot",
            decoder = SnapshotStreamEvent.serializer(),
            onReconnecting = onReconnecting,
        )

    /**
     * The URL is built once here, so daemonId stays fixed across reconnects, unlike
     * paneSnapshotStream, whose providers are re-read on each connect.
     */
    fun paneListStream(daemonId: Int? = null): Flow<List<PaneEntry>> =
        sseClient.stream(
            Endpoints.paneListUrl(baseUrl, daemonId),
            defaultEventName = "pane-list",
            decoder = kotlinx.serialization.builtins.ListSerializer(PaneEntry.serializer()),
        )

    fun paneStatusStream(paneId: String): Flow<PaneStatusUpdate> =
        sseClient.stream(
            Endpoints.paneStatusUrl(baseUrl, paneId),
            defaultEventName = "pane-status",
            decoder = PaneStatusUpdate.serializer(),
        )

    fun paneStatusAllStream(): Flow<PaneStatusUpdate> =
        sseClient.stream(
            Endpoints.paneStatusAllUrl(baseUrl),
            defaultEventName = "pane-status",
            decoder = PaneStatusUpdate.serializer(),
        )

    fun conversationStream(paneId: String, limit: Int? = null, daemonId: Int? = null): Flow<ConversationStreamEvent> =
        sseClient.stream(
            Endpoints.conversationUrl(baseUrl, paneId, limit, daemonId),
            defaultEventName = "conversation",
            decoder = ConversationStreamEventSerializer,
        )

    fun fileInboxStream(onOpen: (suspend () -> Unit)? = null): Flow<FileIncomingEvent> =
        sseClient.stream(
            Endpoints.simple(baseUrl, "/api/files/inbox"),
            defaultEventName = "file-incoming",
            decoder = FileIncomingEvent.serializer(),
            onOpen = onOpen,
        )

    /**
     * Sends the same capability headers as the inbox fetches, so stream and fetched messages come
     * back in the same form.
     */
    fun inboxStream(onOpen: (suspend () -> Unit)? = null): Flow<InboxMessage> =
        sseClient.stream(
            Endpoints.simple(baseUrl, "/api/inbox/stream"),
            defaultEventName = "inbox-message",
            decoder = InboxMessage.serializer(),
            extraHeaders = INBOX_CAPABILITY_HEADERS,
            onOpen = onOpen,
        )

    /**
     * daemonId is baked into the URL once, so every reconnect asks for the same daemon.
     */
    fun sessionsStream(
        daemonId: Int? = null,
        onReconnecting: ((Boolean) -> Unit)? = null,
    ): Flow<SessionsBoard> =
        sseClient.stream(
            Endpoints.sessionsStreamUrl(baseUrl, daemonId),
            defaultEventName = "sessions-board",
            decoder = SessionsBoard.serializer(),
            onReconnecting = onReconnecting,
        )

    /**
     * Passive control-channel listener. Collects the pane-status-all SSE
     * frames as raw frames and reconnects whenever the stream ends.
     * PaywallRequired is retried after a 5s pause; other errors propagate.
     */
    fun daemonControlStream(): Flow<DaemonControlFrame> =
        kotlinx.coroutines.flow.flow {
            // A normal end of the raw stream is not an error here. The loop reconnects at once,
            // with no pause, and stops only when the collector is cancelled or a non-paywall error
            // escapes.
            while (currentCoroutineContext().isActive) {
                try {
                    sseClient.rawFrameStream(Endpoints.paneStatusAllUrl(baseUrl))
                        .collect(DaemonControlCollector(this))
                } catch (e: RelayError.PaywallRequired) {
                    // Skips the 5s wait when the collector was already cancelled. The loop
                    // condition then ends the flow instead of retrying.
                    if (currentCoroutineContext().isActive) delay(5000)
                }
            }
        }

    suspend fun fetchInboxThreads(): List<InboxThread> {
        val request = inboxGet(Endpoints.simple(baseUrl, "/api/inbox/threads"))
        val (code, body) = call(request)
        ResponseMapping.assertOK(code, body)
        return termioJson.decodeFromString(
            kotlinx.serialization.builtins.ListSerializer(InboxThread.serializer()),
            body,
        )
    }

    suspend fun fetchInboxMessages(
        slug: String,
        before: Double? = null,
        limit: Int = 50,
        after: Double? = null,
    ): List<InboxMessage> {
        val request = inboxGet(Endpoints.inboxMessagesUrl(baseUrl, slug, before, limit, after))
        val (code, body) = call(request)
        ResponseMapping.assertOK(code, body)
        return termioJson.decodeFromString(
            kotlinx.serialization.builtins.ListSerializer(InboxMessage.serializer()),
            body,
        )
    }

    companion object {
        // Extra headers sent on inbox requests and the inbox stream.
        val INBOX_CAPABILITY_HEADERS: Map<String, String> = mapOf(
            Endpoints.CLIENT_CAPS_HEADER to "inbox-escalation-unmasked",
        )

        internal fun testDeviceIdStore(): ClientDeviceIdStore = ClientDeviceIdStore.inMemory()

        /**
         * In OkHttp callTimeout bounds the whole call, including reading the body, so no request
         * outlives 30s in total, even if each phase stays under its own limit.
         */
        fun defaultRestClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

}
