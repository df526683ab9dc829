package com.selderel.termio.store

import com.selderel.termio.model.InboxMessage
import com.selderel.termio.model.InboxThread
import com.selderel.termio.network.RelayError
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * Contract for inbox data retrieval and updates.
 */
interface InboxSource {
    /** Fetch the list of inbox threads. */
    suspend fun fetchThreads(): List<InboxThread>

    /** Fetch messages in a specific thread. */
    suspend fun fetchMessages(slug: String, before: Double?, limit: Int): List<InboxMessage>

    /** Fetch messages after [after]. The default ignores [after] and fetches the latest page. */
    suspend fun fetchMessagesAfter(slug: String, after: Double, limit: Int): List<InboxMessage> =
        fetchMessages(slug, null, limit)

    /** Stream new messages in real-time. */
    fun stream(): Flow<InboxMessage>

    /**
     * Like [stream], but [onOpen] runs (from the flow's collector coroutine) before any events flow.
     * Defaults to running [onOpen] immediately, then emitting [stream].
     */
    fun stream(onOpen: suspend () -> Unit): Flow<InboxMessage> =
        flow {
            // Runs again on every collection. If it throws, stream() is never collected.
            onOpen()
            // stream() is called at collection time, after onOpen finishes, not when
            // stream(onOpen) builds the flow.
            emitAll(stream())
        }

    /** Mark all messages in a thread as read up to [upToId]. */
    suspend fun markRead(slug: String, upToId: Double?)

    /**
     * Reply to a thread with text and ordered images (raw bytes).
     * Throws [com.selderel.termio.network.RelayError.Message] on failure.
     */
    @Throws(RelayError.Message::class)
    suspend fun reply(slug: String, text: String, images: List<ByteArray>): InboxMessage

    /** Delete an inbox thread by [slug]. */
    suspend fun deleteThread(slug: String)

    /** Archive threads in a given scope. Returns the number archived. */
    suspend fun archiveThreads(scope: String): Int
}
