/*
 * Answers inbox calls from the shared fixtures without any network: thread and message reads
 * return fixed lists, writes do nothing, and the live stream never emits.
 */
package com.selderel.termio.ui.inbox

import com.selderel.termio.model.InboxDirection
import com.selderel.termio.model.InboxMessage
import com.selderel.termio.store.InboxSource
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Demo-mode [InboxSource]; reply returns a local echo unless read-only. */
class MockInboxSource(private val readOnly: Boolean = false) : InboxSource {
    override suspend fun fetchThreads() = MockInboxFixtures.threads
    /**
     * before and limit are ignored, so every page request returns the same whole list, or an empty
     * one for unknown slugs.
     */
    override suspend fun fetchMessages(slug: String, before: Double?, limit: Int) =
        MockInboxFixtures.messagesByThread[slug] ?: emptyList()
    override suspend fun markRead(slug: String, upToId: Double?) {}

    override suspend fun reply(slug: String, text: String, images: List<ByteArray>): InboxMessage {
        if (readOnly) error("Demo mode is read-only — your reply was not sent.")
        // The id comes from System.nanoTime, and the timestamp is a fixed constant rather than the
        // current time.
        return InboxMessage(id = System.nanoTime().toDouble(), body = text,
            createdAtMs = 1.9e12, direction = InboxDirection.OUT)
    }

    override suspend fun deleteThread(slug: String) {}
    override suspend fun archiveThreads(scope: String) = 0
    override fun stream(): Flow<InboxMessage> = flow { awaitCancellation() }
}
