/*
 * Adapts a RelayClient to InboxSource for reading, replying to and tidying inbox threads
 * identified by slug. Message paging uses Double ids, fetched backward with before or forward with
 * after, and a live stream delivers new messages.
 */
package com.selderel.termio.store

import com.selderel.termio.model.InboxMessage
import com.selderel.termio.model.InboxThread
import com.selderel.termio.network.RelayClient
import com.selderel.termio.network.RelayError
import kotlinx.coroutines.flow.Flow

/** Relay-backed implementation of [InboxSource]. */
class RelayInboxSource(private val relay: RelayClient) : InboxSource {
    override suspend fun fetchThreads(): List<InboxThread> = relay.fetchInboxThreads()

    /**
     * before is nullable and is forwarded positionally as given.
     */
    override suspend fun fetchMessages(
        slug: String,
        before: Double?,
        limit: Int,
    ): List<InboxMessage> = relay.fetchInboxMessages(slug, before, limit)

    // Delta fetch of the messages after the given id.
    override suspend fun fetchMessagesAfter(
        slug: String,
        after: Double,
        limit: Int,
    ): List<InboxMessage> = relay.fetchInboxMessages(slug, limit = limit, after = after)

    override suspend fun markRead(slug: String, upToId: Double?) {
        relay.markInboxRead(slug, upToId)
    }

    /**
     * Builds one JPEG media type per image so the types list always matches images in size, and
     * passes true for the relay's last parameter.
     */
    @Throws(RelayError.Message::class)
    override suspend fun reply(
        slug: String,
        text: String,
        images: List<ByteArray>,
    ): InboxMessage = relay.replyToInboxThread(
        slug, text, images, List(images.size) { JPEG_MEDIA_TYPE }, true,
    )

    override suspend fun deleteThread(slug: String) {
        relay.deleteInboxThread(slug)
    }

    /**
     * Returns the relay's Int result unchanged; scope is passed through without checks.
     */
    override suspend fun archiveThreads(scope: String): Int = relay.archiveInboxThreads(scope)

    override fun stream(): Flow<InboxMessage> = relay.inboxStream()

    // Overload that hands the relay a callback to run when the stream opens.
    override fun stream(onOpen: suspend () -> Unit): Flow<InboxMessage> =
        relay.inboxStream(onOpen)

    private companion object {
        // Media type sent for every reply image.
        const val JPEG_MEDIA_TYPE: String = "image/jpeg"
    }
}
