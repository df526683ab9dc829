/*
 * Exercises the rules of the store layer: conversation sends, the outbox and retries, echo
 * matching, history trimming, file inbox limits and write ordering, the Room-backed message store,
 * relay selection and account reset. Each test builds real stores over in-memory Room databases,
 * temporary folders or SharedPreferences, and feeds them from the doubles `Source` and `Files`,
 * which record what they are asked for. Where a store must collect a live stream, the test starts
 * it in a scope with its own Job and cancels that Job at the end. Any double member a test does
 * not override throws, through the proxy made by `unsupported()`.
 */
package com.selderel.termio.store

import android.app.Application
import android.content.Context
import androidx.room.Room
import com.selderel.termio.model.AskUserQuestion
import com.selderel.termio.model.ConversationEntry
import com.selderel.termio.model.ConversationEvent
import com.selderel.termio.model.ConversationEventMessage
import com.selderel.termio.model.ConversationStreamEvent
import com.selderel.termio.model.FileIncomingEvent
import com.selderel.termio.model.FrozenEntry
import com.selderel.termio.model.MessageContent
import com.selderel.termio.model.PaneStatusUpdate
import com.selderel.termio.model.RemoteMessage
import com.selderel.termio.model.UserEntry
import com.selderel.termio.model.UserEntryFailureState
import com.selderel.termio.network.RelayError
import java.io.File
import java.lang.reflect.Proxy
import java.util.Locale
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Robolectric supplies the Android context that Room and SharedPreferences need, with the plain
 * framework Application configured as the app.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StoreRulesTest {
    /**
     * Each test gets a fresh folder, which JUnit deletes when the test ends.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * A getter, so each use reads the application Robolectric set up for the running test.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Sends succeed, fail with a plain error, then fail with the daemon offline; a second store
     * then reopens the same outbox, and a retry follows.
     */
    @Test
    fun sendShowsTheEntryAndAFailedOneStaysQueuedAcrossARestartUntilRetried() = runBlocking {
        val outboxDb = Room.inMemoryDatabaseBuilder(context, OutboxDatabase::class.java).build()
        val outbox = RoomOutbox(outboxDb.dao(), tmp.newFolder("outbox"))
        val source = Source()
        // The clock rises by one on every read, so each entry gets its own timestamp.
        var clock = 1_000L
        val store = ConversationStore("p1", source, InMemoryMessageCache(), outbox = outbox, now = { ++clock })

        // With no failure set, the message is shown with no failure state and reaches the source.
        store.send("hello")
        assertNull(store.entriesFlow.value.single().user.failureState)
        assertEquals(listOf("hello"), source.sent)

        // A plain exception marks the entry SendFailed with the exception's message, counts one
        // failure and shows the generic retry hint, with pendingSend cleared.
        source.failure = IllegalStateException("relay down")
        store.send("again")
        val failed = store.entriesFlow.value.last().user
        assertEquals(UserEntryFailureState.SendFailed("relay down"), failed.failureState)
        assertEquals(1, store.ui.value.sendFailureCount)
        assertEquals("Failed to deliver — tap Retry", store.ui.value.lastSendError)
        assertEquals(false, store.ui.value.pendingSend)

        // A DaemonOffline error also sets the offline flag, taking the reason from its first
        // argument, and still leaves the entry SendFailed.
        source.failure = RelayError.DaemonOffline("no_daemon", "ann")
        store.send("while offline")
        assertTrue(store.ui.value.isDaemonOffline)
        assertEquals("no_daemon", store.ui.value.offlineReason)
        assertTrue(store.entriesFlow.value.last().user.failureState is UserEntryFailureState.SendFailed)
        // Only the undelivered messages stay in the outbox.
        assertEquals(listOf("again", "while offline"), outbox.all().map { it.text })

        // After a restart the undelivered ones come back marked failed, and a retry delivers one.
        source.failure = null
        // The new store shares the outbox but has an empty cache, so the only entries it restores
        // are the two undelivered messages; "hello" was delivered and is gone.
        val restarted = ConversationStore("p1", source, InMemoryMessageCache(), outbox = outbox)
        // The scope keeps runBlocking's event loop but takes its own Job, so the store's
        // collectors run on the test thread and live.cancel() stops them before the test returns.
        val live = Job()
        restarted.start(CoroutineScope(coroutineContext + live))
        // first suspends until the restored list reaches two entries; the timeout turns a hang
        // into a failure.
        val restored = withTimeout(5_000) { restarted.entriesFlow.first { it.size == 2 } }
        assertEquals(listOf("again", "while offline"), restored.map { it.user.text })
        assertTrue(restored.all { it.user.failureState is UserEntryFailureState.SendFailed })
        // The id was captured from the first store and still names the restored entry; only that
        // message is delivered and leaves the outbox.
        restarted.retry(failed.id)
        assertNull(restarted.entriesFlow.value.first().user.failureState)
        assertEquals(listOf("hello", "again"), source.sent)
        assertEquals(listOf("while offline"), outbox.all().map { it.text })
        live.cancel()
        outboxDb.close()
    }

    /**
     * Optimistic sends are matched to their echoes from the live stream and to later fetched
     * copies.
     */
    @Test
    fun echoOfAnOptimisticSendIsNotShownTwice() = runBlocking {
        // A fixed clock gives every send the same timestamp, so the fetched messages below are
        // offset from it by exact amounts.
        val clock = 5_000_000L
        val source = Source()
        val store = ConversationStore("p1", source, InMemoryMessageCache(), now = { clock })
        val live = Job()
        store.start(CoroutineScope(coroutineContext + live))
        // An image with empty text goes through uploadImages and still adds a user entry with text
        // "".
        store.send("", listOf(byteArrayOf(1)))
        store.send("run the tests")
        // This send fails; its entry is marked SendFailed until the echo below arrives.
        source.failure = IllegalStateException("timeout")
        store.send("and lint")
        source.failure = null

        // The transcript echoes the prompts (one behind an uploaded-image path line), then a
        // prompt typed on the Mac, then the answer; the picture sent alone matches none of them.
        source.events.send(userEvent("/tmp/claude-bridge-images/a.jpg\nrun the tests"))
        source.events.send(userEvent("and lint"))
        source.events.send(userEvent("typed on the Mac"))
        source.events.send(
            ConversationStreamEvent.LiveEvent("p1", ConversationEvent("assistant", ConversationEventMessage("assistant", MessageContent.Text("All green")), null)),
        )
        // Four user entries plus the assistant answer make five; the wait returns once all have
        // been applied.
        val shown = withTimeout(5_000) { store.entriesFlow.first { it.size >= 5 } }
        assertEquals(
            listOf("", "run the tests", "and lint", "typed on the Mac"),
            shown.mapNotNull { (it as? ConversationEntry.User)?.entry?.text },
        )
        // An assistant text event is shown as a Frozen entry whose rawSnapshot holds the text.
        assertEquals("All green", (shown.last() as ConversationEntry.Frozen).entry.rawSnapshot)
        // The echo proves the failed send arrived.
        assertNull(shown[2].user.failureState)

        // A fetch returning the prompt under the server's own id within a minute adds nothing;
        // the same words sent again later are a new message.
        store.mergeRemote(listOf(RemoteMessage("srv-1", "p1", "user", "run the tests", clock + 30_000)))
        // 30 seconds after the send, srv-1 matches the existing "run the tests" entry, so the
        // count stays at 5.
        assertEquals(5, store.entriesFlow.value.size)
        store.mergeRemote(listOf(RemoteMessage("srv-2", "p1", "user", "run the tests", clock + 120_000)))
        // 120 seconds after the send, srv-2 is past the minute, so it becomes a sixth entry.
        assertEquals(6, store.entriesFlow.value.size)
        live.cancel()
    }

    /**
     * With a limit of 2 the store keeps 3 × 2 = 6 entries, and a new store over the same cache
     * starts with those 6.
     */
    @Test
    fun historyKeepsThreeTimesTheLimitAndARestartSeedsThatMuchFromTheCache() = runBlocking {
        val cache = InMemoryMessageCache()
        val store = ConversationStore("p1", Source(), cache, messageHistoryLimit = 2)
        // Times 1_000 to 8_000 ms are passed newest first, yet the entries come out oldest first;
        // prompts 1 and 2 fall past the six kept.
        store.mergeRemote((1..8).map { RemoteMessage("m$it", "p1", "user", "prompt $it", 1_000L * it) }.reversed())
        val kept = (3..8).map { "prompt $it" }
        assertEquals(kept, store.entriesFlow.value.map { it.user.text })

        // Same cache, fresh store: start() seeds the entries from the cache without any live
        // event.
        val restarted = ConversationStore("p1", Source(), cache, messageHistoryLimit = 2)
        val live = Job()
        restarted.start(CoroutineScope(coroutineContext + live))
        val seeded = withTimeout(5_000) { restarted.entriesFlow.first { it.isNotEmpty() } }
        assertEquals(kept, seeded.map { it.user.text })
        live.cancel()
    }

    /**
     * Eviction by file count and by total bytes, sanitizing of names and tokens, and a list that
     * survives a restart.
     */
    @Test
    fun fileInboxKeepsFilesWithinCountAndSizeUnderSafeNames() = runBlocking {
        val dir = tmp.newFolder("inbox")
        // Each token maps to the byte size its download returns.
        val source = Files(mapOf("a" to 3, "b" to 3, "c" to 3, "d" to 1, "e" to 7))
        // At most 3 local files and 10 bytes; the clock is fixed at 60_000 ms.
        val inbox = FileInboxStore(source, dir, now = { 60_000L }, maxFiles = 3, maxBytes = 10)
        fun event(token: String, name: String, at: Long) = FileIncomingEvent(token, name, "text/plain", 1, at)
        // The names carry a parent step and a Windows path; only the last segment is kept on disk,
        // as the check on d shows.
        val a = event("a", "../a.txt", 1_000)
        val b = event("b", "b.txt", 2_000)
        val c = event("c", "c.txt", 3_000)
        val d = event("d", "C:\\Users\\me\\d.pub", 4_000)
        val e = event("e", "e.bin", 5_000)
        for (ev in listOf(a, b, c, d)) {
            inbox.append(ev)
            inbox.downloadNow(ev)
        }
        // Appending a known token again leaves the list as it was, with no second entry for "a".
        inbox.append(a)
        assertEquals(listOf("a", "b", "c", "d"), inbox.files.value.map { it.token })
        // Count: the fourth local file pushes out the oldest only.
        assertNull(inbox.localFile(a))
        assertNotNull(inbox.localFile(b))
        assertNotNull(inbox.localFile(c))
        // Files are stored as files/<token>/<sanitized name> under the inbox folder.
        assertEquals(File(dir, "files/d/d.pub").canonicalFile, inbox.localFile(d)?.canonicalFile)
        // Size: 3 + 3 + 1 + 7 bytes is over 10, so the oldest go until it fits.
        inbox.append(e)
        inbox.downloadNow(e)
        assertNull(inbox.localFile(b))
        assertNull(inbox.localFile(c))
        assertNotNull(inbox.localFile(d))
        assertNotNull(inbox.localFile(e))
        // A token that climbs out of the inbox is never downloaded.
        assertNull(inbox.downloadNow(event("../x", "x", 5_000)))
        assertEquals(listOf("a", "b", "c", "d", "e"), source.downloads)
        // When the last path segment is "..", the name falls back to "download".
        assertEquals("download", safeInboxFilename("a/b\\.."))
        // The list survives a restart.
        assertEquals(listOf("a", "b", "c", "d", "e"), FileInboxStore(source, dir).files.value.map { it.token })
    }

    @Test
    fun fileInboxWritesKeepTheNewestListAndLeaveNothingOfAResetAccount() {
        val dir = tmp.newFolder("inbox")
        val coordinator = AccountResetCoordinator()
        // Launched work waits here until the test runs it, newest first.
        val waiting = ArrayDeque<Runnable>()
        // Work sent to this dispatcher only runs when the test drains the queue.
        val later = Executor { waiting += it }.asCoroutineDispatcher()
        // removeLast runs the newest queued task first, so an older write finishes after a newer
        // one.
        fun runNewestFirst() { while (waiting.isNotEmpty()) waiting.removeLast().run() }
        // Persistence goes through the queued dispatcher, so nothing reaches disk until
        // runNewestFirst.
        val inbox = FileInboxStore(Files(mapOf("a" to 1, "b" to 1, "c" to 1)), dir, coordinator, ioDispatcher = later)
        inbox.start(CoroutineScope(later))
        fun event(token: String, at: Long) = FileIncomingEvent(token, "$token.txt", "text/plain", 1, at)
        inbox.append(event("a", 1_000))
        inbox.append(event("b", 2_000))
        runNewestFirst()
        // Although the write holding only "a" ran last, the file on disk holds both entries.
        assertEquals(listOf("a", "b"), FileInboxStore(Files(emptyMap()), dir).files.value.map { it.token })
        // Writes of the old account that finish after a reset leave no list and no file behind.
        inbox.append(event("c", 3_000))
        // The reset comes while the write for "c" is still queued; when that write runs later, it
        // must leave nothing on disk.
        coordinator.reset()
        runNewestFirst()
        assertTrue(FileInboxStore(Files(emptyMap()), dir).files.value.isEmpty())
        assertFalse(File(dir, "files").exists())
    }

    @Test
    fun messageStoreKeepsEachPanesEntriesOnRoom() = runBlocking {
        val db = Room.inMemoryDatabaseBuilder(context, MessageDatabase::class.java).build()
        // Each record launches a child of this Job; joining the children waits for every pending
        // write.
        val writes = SupervisorJob()
        val store = MessageStore(db.dao(), CoroutineScope(Dispatchers.IO + writes))
        val now = System.currentTimeMillis()
        // Pane ids may contain a slash.
        val ask = userEntry("u1", "d7/p1", "build it", now - 3_000, listOf("/tmp/shot.jpg"))
        val answer = ConversationEntry.Frozen(FrozenEntry("f1", now - 2_000, 1.5, "done"))
        val other = userEntry("o1", "p2", "other pane", now - 2_500)
        store.record(ask, "d7/p1")
        store.record(answer, "d7/p1")
        store.record(userEntry("u2", "d7/p1", "thanks", now - 1_000), "d7/p1")
        store.record(other, "p2")
        writes.children.toList().joinAll()
        val edited = userEntry("u2", "d7/p1", "thanks!", now - 1_000)
        // A record with an existing id replaces the row; the results below show the edited text in
        // u2's place.
        store.record(edited, "d7/p1")
        writes.children.toList().joinAll()

        // loadRecent returns the newest n entries for one pane only, in ascending time.
        assertEquals(listOf(ask, answer, edited), store.loadRecent("d7/p1", 10))
        assertEquals(listOf(answer, edited), store.loadRecent("d7/p1", 2))
        // loadOlder returns only entries strictly before the given time; the answer at now - 2_000
        // is left out.
        assertEquals(listOf(ask), store.loadOlder("d7/p1", now - 2_000, 10))
        assertEquals(listOf(other), store.loadRecent("p2", 10))

        // A clear empties every pane, and history stamped before it is never written back.
        store.clearAll()
        store.record(userEntry("u3", "p2", "stale", now - 500), "p2")
        writes.children.toList().joinAll()
        assertTrue(store.exportAll().isEmpty())
        db.close()
    }

    @Test
    fun relayFollowsModeOverrideRaceWinnerAndCountry() = runBlocking {
        val prefs = context.getSharedPreferences("region-test", Context.MODE_PRIVATE)
        val region = RegionStore(prefs)
        // The probe stands in for a latency measurement: 40 ms for the China relay and 90 ms for
        // any other URL, so China wins.
        val fastChina: suspend (String) -> Long? = { if (it == RegionResolver.CHINA_RELAY) 40L else 90L }
        // The default locale is global to the JVM, so it is restored in finally even when an
        // assertion fails.
        val saved = Locale.getDefault()
        try {
            Locale.setDefault(Locale.US)
            // With a US locale and no winner yet, Auto resolves to the global relay.
            assertEquals(RegionResolver.GLOBAL_RELAY, region.resolvedRelayBaseUrl)
            // In Auto the latency race's winner beats the country, with its own legal pages.
            assertEquals(RegionResolver.CHINA_RELAY, RelayLatencyRacer.refresh(prefs, fastChina))
            assertEquals(RegionResolver.CHINA_RELAY, region.resolvedRelayBaseUrl)
            assertEquals(RegionResolver.CHINA_APEX + "/privacy", region.privacyUrl)
            // A region override beats the winner; a manual choice stops the race.
            region.regionOverride = RegionOverride.GLOBAL
            assertEquals(RegionResolver.GLOBAL_RELAY, region.resolvedRelayBaseUrl)
            assertNull(RelayLatencyRacer.refresh(prefs, fastChina))
            // Connection mode ranks above the override: DIRECT resolves to the China relay here
            // even with GLOBAL set.
            region.connectionMode = ConnectionMode.DIRECT
            assertEquals(RegionResolver.CHINA_RELAY, region.resolvedRelayBaseUrl)

            Locale.setDefault(Locale.CHINA)
            // CLOUDFLARE resolves to the global relay despite a China locale and a CHINA override.
            region.connectionMode = ConnectionMode.CLOUDFLARE
            region.regionOverride = RegionOverride.CHINA
            assertEquals(RegionResolver.GLOBAL_RELAY, region.resolvedRelayBaseUrl)
            // Auto without a known winner follows the country.
            region.connectionMode = ConnectionMode.AUTO
            region.regionOverride = RegionOverride.AUTO
            // commit writes at once, and a winner that names neither relay is ignored, so the
            // China locale decides.
            prefs.edit().putString(RegionResolver.LATENCY_WINNER_KEY, "https://elsewhere.example").commit()
            assertEquals(RegionResolver.CHINA_RELAY, region.resolvedRelayBaseUrl)
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun accountResetRunsWipersThenEmptiesEveryRegisteredStore() = runBlocking {
        val coordinator = AccountResetCoordinator()
        // Passing the coordinator is enough for the conversation store to be cleared on reset.
        val conversation = ConversationStore("p1", Source(), InMemoryMessageCache(), coordinator = coordinator)
        conversation.send("secret")
        val dir = tmp.newFolder("inbox")
        val files = Files(mapOf("t" to 3))
        val inbox = FileInboxStore(files, dir, coordinator)
        val file = FileIncomingEvent("t", "a.txt", "text/plain", 3, System.currentTimeMillis())
        inbox.append(file)
        inbox.downloadNow(file)
        val db = Room.inMemoryDatabaseBuilder(context, MessageDatabase::class.java).build()
        val writes = SupervisorJob()
        // The message store is registered with the coordinator explicitly.
        val messages = MessageStore(db.dao(), CoroutineScope(Dispatchers.IO + writes)).also(coordinator::register)
        // Stamped one second before the reset, so it counts as history from before it.
        val before = System.currentTimeMillis() - 1_000
        messages.record(userEntry("u1", "p1", "secret", before), "p1")
        writes.children.toList().joinAll()
        var seenByWiper = -1
        // The wiper records how many entries were shown when it ran.
        coordinator.registerDataWiper { seenByWiper = conversation.entriesFlow.value.size }

        coordinator.reset()

        // The wiper saw the one sent entry, so wipers run before the stores are emptied.
        assertEquals(1, seenByWiper)
        assertTrue(conversation.entriesFlow.value.isEmpty())
        assertTrue(inbox.files.value.isEmpty())
        assertNull(inbox.localFile(file))
        // The list on disk is gone too, not just the copy in memory.
        assertTrue(FileInboxStore(files, dir).files.value.isEmpty())
        assertTrue(messages.loadRecent("p1", 10).isEmpty())
        // A late write of pre-reset history is refused, and the rows are gone from the database.
        messages.record(userEntry("u2", "p1", "late", before), "p1")
        writes.children.toList().joinAll()
        // The DAO is read directly, so this covers both the cleared rows and the refused late
        // write.
        assertTrue(db.dao().all().isEmpty())
        db.close()
    }

    /**
     * Casts to a user entry; any other kind of entry fails the cast with ClassCastException.
     */
    private val ConversationEntry.user: UserEntry get() = (this as ConversationEntry.User).entry

    /**
     * Wraps a user entry; images default to null.
     */
    private fun userEntry(id: String, pane: String, text: String, at: Long, images: List<String>? = null) =
        ConversationEntry.User(UserEntry(id, pane, text, images, createdAtMs = at))

    /**
     * A user event on pane p1, shaped like the echo of a prompt.
     */
    private fun userEvent(text: String) = ConversationStreamEvent.LiveEvent(
        "p1", ConversationEvent("user", ConversationEventMessage("user", MessageContent.Text(text)), null),
    )

    /**
     * Delegates every ConversationSource member to a proxy that throws, so only the members
     * overridden here work.
     */
    private class Source : ConversationSource by unsupported() {
        // An unlimited channel never suspends send, so a test can queue events before the store
        // collects them.
        val events = Channel<ConversationStreamEvent>(Channel.UNLIMITED)
        val sent = mutableListOf<String>()
        // While set, each send throws it, and the text is not recorded as sent.
        var failure: Exception? = null

        override fun conversationStream(paneId: String, limit: Int, daemonId: Int?) = events.receiveAsFlow()
        override fun paneStatusStream(paneId: String) = emptyFlow<PaneStatusUpdate>()
        override suspend fun send(paneId: String, text: String, entryUuid: String, submitKey: String, daemonId: Int?) {
            failure?.let { throw it }
            sent += text
        }
        // Uploads never fail here and record their text, even an empty one.
        override suspend fun uploadImages(paneId: String, images: List<ByteArray>, mimeTypes: List<String>, text: String, entryUuid: String, daemonId: Int?) {
            sent += text
        }
        // Fetches return nothing, so only live events and explicit mergeRemote calls add entries.
        override suspend fun messages(paneId: String, sinceMs: Long, limit: Int) = emptyList<RemoteMessage>()
        override suspend fun pendingAgentAsks(paneId: String): List<AskUserQuestion>? = emptyList()
    }

    /**
     * Serves downloads of the given sizes; getValue throws for a token missing from the map.
     */
    private class Files(private val sizes: Map<String, Int>) : FileSource {
        /**
         * Tokens in the order they were downloaded.
         */
        val downloads = mutableListOf<String>()
        override fun stream() = emptyFlow<FileIncomingEvent>()
        override suspend fun download(token: String): ByteArray {
            downloads += token
            return ByteArray(sizes.getValue(token))
        }
    }
}

/** A double whose every member fails; test doubles override what their test uses. */
internal inline fun <reified T : Any> unsupported(): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
        throw UnsupportedOperationException(method.name)
    } as T
