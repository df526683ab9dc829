/*
 * Tests InboxStore against an in-memory InboxSource double that records every markRead call and
 * every paging cursor it receives. One test covers counting unread threads and marking a thread
 * read when it is opened. Another covers keeping the local read state when the relay refuses
 * markRead or a reload fails. The last covers paging back through a thread while a reply of
 * unknown delivery stays pending at the end.
 */
package com.selderel.termio.store

import com.selderel.termio.model.InboxMessage
import com.selderel.termio.model.InboxThread
import com.selderel.termio.network.RelayError
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import java.io.IOException
import org.junit.Test

class InboxStoreRulesTest {
    /**
     * fetchMessages returns at most the two newest messages older than the cursor, so each page is
     * small enough to trace by hand. reply always throws IndeterminateDelivery, so a sent reply is
     * never confirmed with an id.
     */
    private class Inbox(
        val threads: List<InboxThread>,
        val messages: Map<String, List<InboxMessage>> = emptyMap(),
        val markReadFails: Boolean = false,
    ) : InboxSource {
        /**
         * Each markRead is recorded before the optional failure is thrown, so a refused call still
         * appears here.
         */
        val marked = mutableListOf<Pair<String, Double?>>()
        /**
         * Holds the cursor of every fetchMessages call in order, with null for the newest page.
         */
        val befores = mutableListOf<Double?>()
        var fetchFails = false
        /**
         * Flipped partway through a test so that only later reloads fail with HTTP 503.
         */
        override suspend fun fetchThreads() = if (fetchFails) throw RelayError.HttpStatus(503) else threads
        override suspend fun fetchMessages(slug: String, before: Double?, limit: Int): List<InboxMessage> {
            befores += before
            // Example: ids 1, 3, 5, 7, 9 with before = 7.0 filter to 1, 3, 5, and takeLast(2)
            // returns 3 and 5.
            return messages[slug].orEmpty().filter { before == null || it.id < before }.takeLast(2)
        }
        override fun stream(): Flow<InboxMessage> = TODO()
        override suspend fun markRead(slug: String, upToId: Double?) {
            marked += slug to upToId
            if (markReadFails) throw RelayError.HttpStatus(500)
        }
        override suspend fun reply(slug: String, text: String, images: List<ByteArray>): InboxMessage =
            throw RelayError.IndeterminateDelivery(IOException("connection reset"))
        override suspend fun deleteThread(slug: String) = TODO()
        override suspend fun archiveThreads(scope: String): Int = TODO()
    }

    private fun threads() = listOf(
        InboxThread("ann", "Ann", unreadCount = 3),
        InboxThread("bob", "Bob", unreadCount = 0),
        InboxThread("cy", "Cy", unreadCount = 1),
    )

    @Test
    fun unreadCountsThreadsAndOpeningAThreadMarksItReadUpToItsLastMessage() = runBlocking {
        val source = Inbox(threads(), mapOf("ann" to listOf(InboxMessage(id = 7.0, body = "a"), InboxMessage(id = 9.0, body = "b"))))
        val store = InboxStore(source)
        store.load()
        // Counts threads that have unread messages, not the messages themselves: ann (3) and cy
        // (1) give 2, and bob with 0 adds nothing.
        assertEquals(2, store.totalUnread)

        store.loadThread("ann")
        // The upToId is the id of the newest message fetched for the thread, 9.0, not the thread's
        // unread count.
        assertEquals(listOf("ann" to 9.0), source.marked)
        assertEquals(0, store.thread("ann")?.unreadCount)
        assertEquals(1, store.thread("cy")?.unreadCount)
        assertEquals(1, store.totalUnread)
    }

    @Test
    fun markReadClearsLocallyWhenTheRelayRefusesAndAFailedReloadKeepsTheList() = runBlocking {
        val source = Inbox(threads(), markReadFails = true)
        val store = InboxStore(source)
        store.load()
        store.markRead("cy")
        // No messages were loaded for cy, so markRead reaches the source with a null upToId.
        assertEquals(listOf("cy" to null), source.marked)
        // The relay's HTTP 500 does not reach the caller; cy is cleared locally anyway, leaving
        // only ann's thread unread.
        assertEquals(1, store.totalUnread)

        source.fetchFails = true
        store.load()
        // The failed reload keeps cy at 0 instead of restoring the relay's count of 1, and the
        // loading flag still drops back to false.
        assertEquals(listOf(3, 0, 0), store.threads.value.map { it.unreadCount })
        assertEquals(false, store.loadingThreads.value)
    }

    @Test
    fun aPendingReplyStaysLastWhileEarlierPagesFollowTheOldestConfirmedMessage() = runBlocking {
        val source = Inbox(threads(), mapOf("ann" to (1..9 step 2).map { InboxMessage(id = it.toDouble(), body = "m$it") }))
        val store = InboxStore(source)
        store.load()
        store.loadThread("ann")
        // Its delivery is unknown, so the reply stays pending.
        store.sendReply("ann", "On it", emptyList())
        // sendReply does not throw here even though the source always fails; the reply is kept
        // pending without an id.
        store.loadEarlier("ann")
        store.loadEarlier("ann")
        // Trace: opening the thread fetches with null and gets 7 and 9; the first loadEarlier uses
        // the oldest confirmed id 7.0 and gets 3 and 5; the second uses 3.0 and gets 1. The
        // pending reply never becomes the cursor.
        assertEquals(listOf(null, 7.0, 3.0), source.befores)
        assertEquals(listOf("m1", "m3", "m5", "m7", "m9", "On it"), store.messagesByThread.value["ann"]?.map { it.body })
    }
}
