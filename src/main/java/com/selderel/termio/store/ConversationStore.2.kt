package com.selderel.termio.store

import com.selderel.termio.model.ConversationEntry
import com.selderel.termio.model.FrozenEntry
import com.selderel.termio.model.PaneStatus
import com.selderel.termio.model.RemoteMessage
import com.selderel.termio.network.RelayError
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Conversation store for chat rendering mode.
 * Turns the pane's conversation stream and pane status stream into conversation entries,
 * which are upserted by id through [appendOrUpdate].
 */
class ConversationStore(
    val paneId: String,
    internal val source: ConversationSource,
    /**
     * Daemon that owns [paneId], or null for the local / default daemon. Passed to the
     * conversation-stream subscribe call.
     */
    private val daemonId: Int? = null,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val messageHistoryLimit: Int = Int.MAX_VALUE,
) : AccountScopedStore {
    /** Lifecycle scope; [retryFetch] does nothing while it is null. */
    private var scope: kotlinx.coroutines.CoroutineScope? = null

    private var conversationJob: Job? = null
    private var statusJob: Job? = null
    private var freshFetchJob: Job? = null
    private val retryJobs = HashMap<String, Job>()
    private val entries = ArrayList<ConversationEntry>()
    private val _liveStatus = MutableStateFlow<PaneStatus>(PaneStatus.Idle)
    internal val _ui = MutableStateFlow(UiState())

    var sendTick: Int = 0
        private set

    /** (Re)starts collection of the conversation stream and the pane status stream. */
    private fun startLiveStreams(scope: CoroutineScope) {
        // Cancelling first keeps at most one collector per stream when this is called again.
        conversationJob?.cancel()
        conversationJob = scope.launch {
            try {
                source.conversationStream(paneId, messageHistoryLimit, daemonId)
                    .collect { event -> handleConversationEvent(event) }
            } catch (e: Exception) {
                // A failing stream ends quietly.
            }
        }
        statusJob?.cancel()
        statusJob = scope.launch {
            try {
                source.paneStatusStream(paneId).collect { update -> applyStatus(update.status) }
            } catch (e: Exception) {
                // A failing stream ends quietly.
            }
        }
    }

    fun stop() {
        conversationJob?.cancel()
        conversationJob = null
        statusJob?.cancel()
        statusJob = null
        freshFetchJob?.cancel()
        freshFetchJob = null
        // The map is cleared after cancelling so no stale jobs stay tracked. The scope is kept, so
        // retryFetch can restart everything.
        for (job in retryJobs.values) {
            job.cancel()
        }
        retryJobs.clear()
    }

    fun retryFetch() {
        // The UI is reset to loading even when there is no scope and nothing gets fetched.
        _ui.value = _ui.value.copy(isOffline = false, isLoading = true, offlineSinceMs = null)
        val scope = this.scope ?: return
        freshFetchJob?.cancel()
        freshFetchJob = scope.launch { fetchFreshSinceCache() }
        startLiveStreams(scope)
    }

    /**
     * Pane id prefixed with the owning daemon, or the bare id when there is no daemon.
     */
    private fun paneId(): String =
        if (daemonId == null) paneId else "d$daemonId/$paneId"

    internal var pendingTurnSince: Long? = null

    /**
     * Applies a live pane-status update. Two behaviors:
     *   - Every update is stored in [_liveStatus].
     *   - busy->idle composes a frozen entry from text accumulated since the
     *     busy edge (see [rawBuffer]) and adds it through [appendOrUpdate].
     */
    internal fun applyStatus(status: PaneStatus) {
        // The previous status must be read before it is overwritten, or the busy/idle edges below
        // cannot be detected.
        val prev = _liveStatus.value
        _liveStatus.value = status

        val wasActive = prev.isActive
        val isActive = status.isActive

        if (!wasActive && isActive) {
            pendingTurnSince = now()
            // Start with a fresh accumulator for the new turn.
            rawBuffer = ""
        }

        val start = pendingTurnSince
        // An idle edge with an empty buffer adds no entry and leaves pendingTurnSince set. For
        // example, a start of 10_000 and now 12_500 give a durationSecs of 2.5.
        if (wasActive && !isActive && start != null && rawBuffer.isNotEmpty()) {
            val durationSecs = (now() - start) / 1000.0
            val entry = FrozenEntry(UUID.randomUUID().toString(), start, durationSecs, rawBuffer)
            appendOrUpdate(ConversationEntry.Frozen(entry))
            pendingTurnSince = null
            rawBuffer = ""
        }
    }

    // Any status other than Idle counts as an active turn.
    private val PaneStatus.isActive: Boolean get() = this !is PaneStatus.Idle

    /**
     * Accumulates raw text for the current turn. Reset at each active-status
     * rising edge in [applyStatus]. Used to compose frozen entries.
     */
    internal var rawBuffer: String = ""

    // A daemon that reports offline is retried this many times, at this interval, before the
    // UI shows an offline state.
    private var offlineGraceAttempts: Int = 3
    private var offlineRetryIntervalMs: Long = 1_000L

    // Timestamp up to which entries were cleared; 0 means nothing has been cleared.
    private var clearedWatermarkMs: Long = 0L

    // Resumes after the newest cached entry's persisted timestamp, or from 0 when nothing is
    // cached. With 3 grace attempts at 1_000 ms, up to four calls are made, and the offline state
    // appears only after the fourth consecutive DaemonOffline, about 3 s in.
    internal suspend fun fetchFreshSinceCache() {
        val since = entries.lastOrNull()?.persistedTimestampMs ?: 0L
        var attempts = 0
        while (true) {
            try {
                // At most 200 messages are requested per fetch.
                val remote = source.messages(paneId, since, 200)
                _ui.value = _ui.value.copy(
                    isOffline = false,
                    isLoading = false,
                    offlineReason = null,
                    offlineSinceMs = null,
                )
                mergeRemote(remote)
                return
            } catch (err: RelayError.DaemonOffline) {
                attempts += 1
                if (attempts > offlineGraceAttempts) {
                    _ui.value = _ui.value.copy(
                        isOffline = true,
                        isLoading = false,
                        offlineReason = err.reason,
                        offlineSinceMs = _ui.value.offlineSinceMs ?: now(),
                    )
                    return
                }
                _ui.value = _ui.value.copy(isLoading = true)
                delay(offlineRetryIntervalMs)
            } catch (e: Exception) {
                // Other failures stop the loading state but do not mark the pane offline.
                _ui.value = _ui.value.copy(isLoading = false)
                return
            }
        }
    }

    // Client-side clear floor: entries at or before the clear watermark are dropped.
    private fun isCleared(entry: ConversationEntry): Boolean =
        clearedWatermarkMs > 0L && entry.persistedTimestampMs <= clearedWatermarkMs

    /** Sorts by timestamp, skips cleared, known and recently duplicated entries, merges the rest. */
    fun mergeRemote(remote: List<RemoteMessage>) {
        if (remote.isEmpty()) return

        // The ids are snapshotted once, so repeats inside the same batch pass this check and reach
        // appendOrUpdate, which upserts by id.
        val knownIds = entries.map { it.id }.toSet()
        // Ascending timestamp order makes entries get appended oldest first.
        for (msg in remote.sortedBy { it.timestampMs }) {
            val entry = entryFromRemote(msg) ?: continue
            if (isCleared(entry)) continue
            if (entry.id in knownIds) continue
            // Skip an entry that duplicates one already shown within the dedup window.
            if (hasRecentDuplicate(entry, USER_ECHO_DEDUP_WINDOW_MS)) continue
            appendOrUpdate(entry)
        }
    }

    companion object {
        /**
         * This is a 60 second window.
         */
        private const val USER_ECHO_DEDUP_WINDOW_MS = 60_000L
    }
}
