package com.selderel.termio.store

import com.selderel.termio.model.InboxMessage
import com.selderel.termio.model.InboxThread
import com.selderel.termio.network.RelayError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Single source of truth for the inbox: drives thread list, per-thread messages, and stream.
 */
class InboxStore(
    private val source: InboxSource,
    coordinator: AccountResetCoordinator? = null,
    private val now: () -> Long = { System.currentTimeMillis() },
) : AccountScopedStore {
    companion object {
        const val PAGE_SIZE = 20

        // A thread is "ended" when the daemon is live and its pane is missing from the live set.
        fun isThreadEnded(paneId: String?, livePaneIds: Set<String>, daemonLive: Boolean): Boolean {
            // No verdict is possible without a live daemon or a known pane, so the thread counts
            // as not ended.
            if (!daemonLive || paneId == null) return false
            return paneId !in livePaneIds
        }

        // Prefer server `ended`, fall back to the live-set derivation.
        fun resolvedEnded(thread: InboxThread, livePaneIds: Set<String>, daemonLive: Boolean): Boolean =
            thread.ended ?: isThreadEnded(thread.paneId, livePaneIds, daemonLive)
    }

    // ---- Published state ----

    private val _threads = MutableStateFlow<List<InboxThread>>(emptyList())
    val threads: StateFlow<List<InboxThread>> = _threads.asStateFlow()

    private val _messagesByThread = MutableStateFlow<Map<String, List<InboxMessage>>>(emptyMap())
    val messagesByThread: StateFlow<Map<String, List<InboxMessage>>> = _messagesByThread.asStateFlow()

    private val _hasMoreByThread = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val hasMoreByThread: StateFlow<Map<String, Boolean>> = _hasMoreByThread.asStateFlow()

    private val _loadingThreads = MutableStateFlow(false)
    val loadingThreads: StateFlow<Boolean> = _loadingThreads.asStateFlow()

    private val _hasLoadedOnce = MutableStateFlow(false)
    val hasLoadedOnce: StateFlow<Boolean> = _hasLoadedOnce.asStateFlow()

    private val _openSlug = MutableStateFlow<String?>(null)
    val openSlug: StateFlow<String?> = _openSlug.asStateFlow()

    /** Slug of the thread most recently opened in the chat view.
     *  Unlike openSlug, this is NOT cleared when the chat closes. */
    private val _lastOpenedThreadSlug = MutableStateFlow<String?>(null)
    val lastOpenedThreadSlug: StateFlow<String?> = _lastOpenedThreadSlug.asStateFlow()

    // ---- Liveness ----

    /// Pane ids currently alive on the daemon. Used as a FALLBACK ended signal:
    /// consulted only when a thread carries no server `ended`.
    private val _livePaneIds = MutableStateFlow<Set<String>>(emptySet())
    val livePaneIds: StateFlow<Set<String>> = _livePaneIds.asStateFlow()

    private val _daemonLive = MutableStateFlow(false)
    val daemonLive: StateFlow<Boolean> = _daemonLive.asStateFlow()

    init {
        coordinator?.register(this)
    }

    // ---- Derived ----

    val totalUnread: Int get() = _threads.value.count { it.unreadCount > 0 }

    // ---- Last-opened-thread (persists across chat close/reopen) ----

    /** Clears the saved slug. */
    fun clearLastOpenedThread() { _lastOpenedThreadSlug.value = null }

    // ---- Account reset ----

    override fun resetForAccountChange() {
        _threads.value = emptyList()
        _messagesByThread.value = emptyMap()
        _hasMoreByThread.value = emptyMap()
        _openSlug.value = null
        _lastOpenedThreadSlug.value = null
        _hasLoadedOnce.value = false
        // Reloads only after subscribe has supplied a scope.
        scope?.launch { load() }
    }

    // ---- Accessors ----

    fun messages(slug: String): List<InboxMessage> = _messagesByThread.value[slug] ?: emptyList()

    // An absent slug reads as no more pages.
    fun hasMore(slug: String): Boolean = _hasMoreByThread.value[slug] == true

    fun thread(slug: String): InboxThread? = _threads.value.firstOrNull { it.agentSlug == slug }

    // ---- Load ----

    suspend fun load() {
        _loadingThreads.value = true
        try {
            _threads.value = source.fetchThreads()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // keep current state
        } finally {
            _loadingThreads.value = false
            // Set even when the fetch failed, so callers can tell "tried" from "never tried".
            _hasLoadedOnce.value = true
        }
    }

    suspend fun loadThread(slug: String) {
        _openSlug.value = slug
        _lastOpenedThreadSlug.value = slug
        val existing = _messagesByThread.value[slug] ?: emptyList()
        try {
            val page = source.fetchMessages(slug, before = null, limit = PAGE_SIZE)
            mergeMessages(slug, page)
            // Only a first load sets hasMore, so reopening a thread does not undo what loadEarlier
            // learned.
            if (existing.isEmpty()) {
                _hasMoreByThread.value = _hasMoreByThread.value + (slug to (page.size == PAGE_SIZE))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // On a failed first load, an empty entry marks the thread as loaded. Stream events
            // then append to it, and loadEarlier stops at once.
            if (_messagesByThread.value[slug] == null) {
                _messagesByThread.value = _messagesByThread.value + (slug to emptyList())
                _hasMoreByThread.value = _hasMoreByThread.value + (slug to false)
            }
        }
        // Runs even when the fetch failed.
        markRead(slug)
    }

    suspend fun loadEarlier(slug: String) {
        val msgs = _messagesByThread.value[slug] ?: return
        val before = msgs.firstOrNull { it.id >= 0 }?.id ?: return
        val page: List<InboxMessage>
        try {
            page = source.fetchMessages(slug, before, PAGE_SIZE)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return
        }
        if (page.isEmpty()) {
            _hasMoreByThread.value = _hasMoreByThread.value + (slug to false)
            return
        }
        // Re-read after the suspend, since the stream or a heal may have changed the list
        // meanwhile.
        val current = _messagesByThread.value[slug] ?: emptyList()
        val currentIds = current.map { it.id }.toSet()
        val newOnes = page.filter { it.id !in currentIds }
        if (newOnes.isEmpty()) return
        mergeMessages(slug, newOnes)
        // A full page means older messages may remain.
        _hasMoreByThread.value = _hasMoreByThread.value + (slug to (page.size == PAGE_SIZE))
    }

    fun closeThread() {
        _openSlug.value = null
    }

    fun updateLiveness(livePaneIds: Set<String>, daemonLive: Boolean) {
        _livePaneIds.value = livePaneIds
        _daemonLive.value = daemonLive
    }

    // ---- Delete with rollback ----

    suspend fun deleteThread(slug: String) {
        val current = _threads.value
        val idx = current.indexOfFirst { it.agentSlug == slug }
        if (idx < 0) return
        val removed = current[idx]
        _threads.value = current.filterIndexed { i, _ -> i != idx }
        _messagesByThread.value = _messagesByThread.value - slug
        _hasMoreByThread.value = _hasMoreByThread.value - slug
        try {
            source.deleteThread(slug)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            val rollback = _threads.value.toMutableList()
            // The list may have shrunk while the delete was in flight, so the index is clamped.
            // Messages removed for the thread are not restored; load() reconciles the list.
            rollback.add(idx.coerceAtMost(rollback.size), removed)
            _threads.value = rollback
            load()
        }
    }

    // ---- Archive ----

    suspend fun archiveThreads(scope: String) {
        val current = _threads.value
        // "all" archives every thread; any other scope archives only threads with no unread
        // messages. A failure reloads instead of rolling back.
        val targets = if (scope == "all") current else current.filter { it.unreadCount == 0 }
        if (targets.isEmpty()) return
        val slugs = targets.map { it.agentSlug }.toSet()
        _threads.value = current.filter { it.agentSlug !in slugs }
        _messagesByThread.value = _messagesByThread.value - slugs
        _hasMoreByThread.value = _hasMoreByThread.value - slugs
        try {
            source.archiveThreads(scope)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            load()
        }
    }

    // ---- Send reply ----

    suspend fun sendReply(slug: String, text: String, images: List<ByteArray>) {
        // Replies go only to threads in the current list.
        if (_threads.value.none { it.agentSlug == slug }) return
        // Negative so mergeMessages treats it as optimistic and keeps it after the confirmed rows.
        // A clock of 1234 ms gives -123400.0.
        val pendingId = -(now().toDouble() * 100.0)
        val pending = InboxMessage.makeOptimistic(pendingId, text, images)
        appendMessage(slug, pending)
        try {
            val confirmed = source.reply(slug, text, images)
            replaceMessage(slug, pendingId, confirmed)
        } catch (e: RelayError.IndeterminateDelivery) {
            // bytes-may-have-been-sent: stay optimistic, no flip
        } catch (e: RelayError.HttpStatus) {
            // 409 is mapped to makeNoReplyTarget; every other status becomes a failed message.
            if (e.code == 409) {
                replaceMessage(slug, pendingId, InboxMessage.makeNoReplyTarget(pending))
            } else {
                replaceMessage(slug, pendingId, InboxMessage.makeFailed(pending))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            replaceMessage(slug, pendingId, InboxMessage.makeFailed(pending))
        }
    }

    // ---- Mark read ----

    suspend fun markRead(slug: String) {
        val lastMsg = _messagesByThread.value[slug]?.lastOrNull()
        try {
            source.markRead(slug, lastMsg?.id)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // best-effort
        }
        // The unread count is cleared locally even if the server call failed.
        _threads.value = _threads.value.map { t ->
            if (t.agentSlug == slug) t.copy(unreadCount = 0) else t
        }
    }

    // ---- Stream lifecycle ----

    private var streamJob: Job? = null
    private var scope: CoroutineScope? = null

    fun subscribe(scope: CoroutineScope) {
        // The scope is stored even when already subscribed, so resets and stream events use the
        // latest one.
        this.scope = scope
        // At most one stream collector runs at a time.
        if (streamJob?.isActive == true) return
        streamJob = scope.launch {
            try {
                val stream = source.stream {
                    reloadAfterStreamOpen()  // heal missed events
                }
                stream.collect { streamMsg ->
                    handleStreamEvent(streamMsg)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // stream failed; stop collecting
            }
        }
    }

    fun unsubscribe() {
        streamJob?.cancel()
        streamJob = null
    }

    // ---- Stream event handling ----

    internal fun handleStreamEvent(msg: InboxMessage) {
        // A message with no slug cannot be placed, so only the thread list is refreshed.
        val agentSlug = msg.agentSlug ?: ""
        if (agentSlug.isEmpty()) {
            scope?.launch { load() }
            return
        }
        // Only apply to already-loaded threads.
        if (_messagesByThread.value[agentSlug] != null) {
            appendMessage(agentSlug, msg)
        }
        // Refresh the thread list on every message.
        scope?.launch { load() }
        // If thread is open, mark read
        if (_openSlug.value == agentSlug) {
            // The thread list is reloaded for every message, and the open thread is also marked
            // read.
            scope?.launch { markRead(agentSlug) }
        }
    }

    private fun appendMessage(slug: String, msg: InboxMessage) {
        mergeMessages(slug, listOf(msg))
    }

    // ---- Stream reconnect heal ----

    internal suspend fun reloadAfterStreamOpen() {
        // Re-fetch the inbox so any unread delta missed while disconnected
        // is reconciled. Silent on failure: keep current state.
        try {
            val fresh = source.fetchThreads()
            _threads.value = fresh
            // Purge per-thread buffers for slugs no longer in the inbox.
            val liveSlugs = fresh.map { it.agentSlug }.toSet()
            // Buffers for slugs missing from the snapshot are purged so stale threads do not
            // linger.
            _messagesByThread.value = _messagesByThread.value.filterKeys { it in liveSlugs }
            _hasMoreByThread.value = _hasMoreByThread.value.filterKeys { it in liveSlugs }
            // Heal every thread the snapshot says has messages past what we hold.
            for (thread in fresh) {
                try {
                    // Each thread heals on its own; one failure does not stop the rest.
                    reloadThreadAfterOpen(thread)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    // best-effort: one thread's heal must not abort its siblings
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // best-effort
        }
    }

    /** Heal one thread the inbox snapshot shows has messages past what we hold.
     *  Leaves the thread untouched when there is nothing new. */
    private suspend fun reloadThreadAfterOpen(thread: InboxThread) {
        val slug = thread.agentSlug
        val existing = _messagesByThread.value[slug] ?: emptyList()
        // Optimistic rows have negative ids and never count as held server messages.
        val localMaxId = existing.filter { it.id >= 0 }.maxOfOrNull { it.id }
        val lastId = thread.lastId
        // Nothing newer on the server than the highest confirmed local id, so the thread is left
        // as is.
        if (localMaxId != null && lastId != null && lastId <= localMaxId) return

        // With local confirmed messages and a server last id, page forward from the
        // local max; otherwise fetch the latest page.
        val healIncrementally = localMaxId != null
        var pageBefore = localMaxId
        var gathered = mutableListOf<InboxMessage>()
        while (true) {
            // Incremental fetch needs both a local confirmed max and a server lastId. Otherwise
            // only the latest page is fetched, once.
            val page = if (healIncrementally && lastId != null) {
                source.fetchMessagesAfter(slug, pageBefore!!, PAGE_SIZE)
            } else {
                source.fetchMessages(slug, null, PAGE_SIZE)
            }
            if (page.isEmpty()) break
            gathered.addAll(page)
            val pageMax = page.map { it.id }.maxOrNull()
            // Page forward only while the page is full and its max id advanced past the cursor. A
            // server that returns the same rows again therefore ends the loop.
            val shouldPage = healIncrementally &&
                lastId != null &&
                pageMax != null &&
                pageMax > pageBefore!! &&
                page.size >= PAGE_SIZE
            if (!shouldPage) break
            pageBefore = pageMax
        }
        if (gathered.isEmpty()) return

        val fetched = gathered.distinctBy { it.id }
        val localIds = existing.filter { it.id >= 0 }.map { it.id }.toSet()
        // Local confirmed rows exist, the server gave no lastId, and the fetched latest page
        // shares no id with them, so the local rows are dropped and replaced by the page.
        // Optimistic rows survive either way.
        val replaceOptimistic =
            localMaxId != null &&
            lastId == null &&
            fetched.none { it.id in localIds }
        mergeMessages(slug, fetched, replaceOptimistic)
        // hasMore is set only when the thread held nothing, so a heal does not reset the flag
        // earlier pages set.
        if (existing.isEmpty()) {
            _hasMoreByThread.value = _hasMoreByThread.value + (slug to (fetched.size == PAGE_SIZE))
        }
    }

    // ---- Private merge helpers ----

    private fun mergeMessages(slug: String, incoming: List<InboxMessage>, replace: Boolean = false) {
        val current = _messagesByThread.value[slug] ?: emptyList()
        // Optimistic (negative-id) messages are always kept, even on a
        // replace-merge, and stay after the confirmed ones.
        val optimistic = current.filter { it.id < 0 } + incoming.filter { it.id < 0 }
        val confirmedCurrent = if (replace) emptyList() else current.filter { it.id >= 0 }
        // Dedupe confirmed messages by id; incoming rows win.
        val byId = LinkedHashMap<Double, InboxMessage>()
        for (m in confirmedCurrent) byId[m.id] = m
        for (m in incoming.filter { it.id >= 0 }) byId[m.id] = m
        // Confirmed rows come first in ascending id order, then optimistic rows in arrival order.
        val merged = byId.values.sortedBy { it.id } + optimistic
        _messagesByThread.value = _messagesByThread.value + (slug to merged)
    }

    private fun replaceMessage(slug: String, pendingId: Double, replacement: InboxMessage) {
        val current = _messagesByThread.value[slug] ?: return
        val idx = current.indexOfFirst { it.id == pendingId }
        // The pending row is gone, for example after a reset or delete, so the result is dropped.
        if (idx < 0) return
        // If the confirmed id is already present, drop the optimistic duplicate
        // instead of swapping it into a second row carrying the same id.
        if (replacement.id != pendingId && current.any { it.id == replacement.id }) {
            _messagesByThread.value = _messagesByThread.value +
                (slug to current.filter { it.id != pendingId })
            return
        }
        _messagesByThread.value = _messagesByThread.value +
            (slug to current.toMutableList().also { it[idx] = replacement })
    }
}
