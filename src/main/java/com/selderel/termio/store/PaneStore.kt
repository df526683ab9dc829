package com.selderel.termio.store

import android.util.Log
import com.selderel.termio.model.PaneEntry
import com.selderel.termio.network.RelayError
import com.selderel.termio.util.AppForegroundState
import com.selderel.termio.util.PanePartition
import com.selderel.termio.util.partitionPanes
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Owns the pane-list lifecycle: the snapshot REST fetch, the live stream
 * collector, the stream-failure/REST polling fallback, consecutive-offline
 * signalling, and the pane->daemon map used for optimistic-kill routing.
 *
 * Offline flags flip only after `OFFLINE_SIGNAL_THRESHOLD` consecutive
 * `DaemonOffline` signals and once the cold-start grace ([coldStartGraceMs])
 * is spent; until then `isDaemonReconnecting` is surfaced instead.
 */
class PaneStore(
    internal val source: PaneSource,
    coordinator: AccountResetCoordinator? = null,
    private val now: () -> Long = { System.currentTimeMillis() },
    /** How long a series of `DaemonOffline` signals is treated as a brief cold-start. */
    private val coldStartGraceMs: Long = 8_000L,
    /** How long the first load may take before [State.loadingTimedOut] is set. */
    private val loadingTimeoutMs: Long = 12_000L,
    private val hasPairedMac: () -> Boolean = { true },
    private val isDaemonKnownOffline: () -> Boolean = { false }
) : AccountScopedStore {
    data class State(
        val panes: List<PaneEntry> = emptyList(),
        val connectedMachineName: String? = null,
        val error: String? = null,
        val hasLoaded: Boolean = false,
        /**
         * True when the host Mac can't reach its relay right now; the UI
         * should show the offline card rather than a permanent "Loading…".
         * Cleared on a successful load.
         */
        val isDaemonOffline: Boolean = false,
        /** Reason reported with the offline signal, shown on the offline card. */
        val offlineReason: String? = null,
        /**
         * True while offline signals are tolerated as a transient reconnect
         * (within the cold-start grace or below the offline threshold).
         */
        val isDaemonReconnecting: Boolean = false,
        /**
         * Set when the first load hasn't finished in time. Kept as state instead
         * of mutating [hasLoaded], which has a different UI meaning.
         */
        val loadingTimedOut: Boolean = false
    )

    internal val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private val paneDaemonMap: MutableMap<String, Int?> = mutableMapOf()
    private var streamJob: Job? = null
    private var restOneShotJob: Job? = null
    private var timeoutJob: Job? = null
    private var fallbackPollJob: Job? = null
    private var consecutiveOfflineSignals: Int = 0
    private var hasCompletedInitialLoad: Boolean = false
    private var loadStartedAt: Long = now()
    internal var activeDaemonId: Int? = null

    init {
        coordinator?.register(this)
    }
    val panes: List<PaneEntry> get() = _state.value.panes

    fun daemonIdForPane(paneId: String): Int? = paneDaemonMap[paneId]

    // Jobs are stopped first so an in-flight fetch cannot write into the freshly reset state.
    override fun resetForAccountChange() {
        stop()
        _state.value = State()
        consecutiveOfflineSignals = 0
        hasCompletedInitialLoad = false
        activeDaemonId = null
        paneDaemonMap.clear()
    }

    fun partition(hiddenIds: Set<String>): PanePartition = partitionPanes(panes, hiddenIds)

    fun markDaemonOffline(reason: String?) {
        // The counter keeps rising during the cold-start grace, so a signal arriving after the
        // grace can flip offline at once. For example, two signals within 8 s show reconnecting; a
        // third at 9 s gives a count of 3, which reaches the threshold of 2.
        consecutiveOfflineSignals++
        if (!hasCompletedInitialLoad && now() - loadStartedAt < coldStartGraceMs) {
            _state.update { it.copy(isDaemonReconnecting = true) }
            return
        }
        // After the grace, the first signal shows reconnecting and the second shows offline. Only
        // a success or clearDaemonOffline resets the count.
        if (consecutiveOfflineSignals >= OFFLINE_SIGNAL_THRESHOLD) {
            _state.update {
                it.copy(isDaemonOffline = true, offlineReason = reason, isDaemonReconnecting = false)
            }
        } else {
            _state.update { it.copy(isDaemonReconnecting = true) }
        }
    }

    fun clearDaemonOffline() {
        consecutiveOfflineSignals = 0
        _state.update { it.copy(isDaemonOffline = false, offlineReason = null, isDaemonReconnecting = false, loadingTimedOut = false) }
    }

    fun markLoadingTimedOutIfStuck() {
        val value = _state.value
        // The timeout is flagged only when no load, offline, reconnecting or error state already
        // explains the wait.
        if (!value.hasLoaded && !value.isDaemonOffline && !value.isDaemonReconnecting && value.error == null) {
            _state.update { it.copy(loadingTimedOut = true) }
        }
    }

    fun noteLoadSucceeded() {
        hasCompletedInitialLoad = true
        consecutiveOfflineSignals = 0
        _state.update { it.copy(error = null, hasLoaded = true, isDaemonOffline = false, offlineReason = null, isDaemonReconnecting = false, loadingTimedOut = false) }
    }

    fun mergePanes(updated: List<PaneEntry>) {
        val daemonId = activeDaemonId
        if (daemonId != null) {
            // Daemon ids are recorded even when the list is unchanged. Entries are never removed
            // here; only resetForAccountChange clears the map.
            for (pane in updated) paneDaemonMap[pane.paneId] = daemonId
        }

        if (_state.value.panes == updated) {
            return
        }
        _state.update { it.copy(panes = updated) }
    }

    fun start(scope: CoroutineScope, daemonId: Int? = null) {
        // A different daemon's panes are never shown under the new one, so the list is emptied
        // before activeDaemonId changes.
        if (daemonId != activeDaemonId) _state.update { it.copy(panes = emptyList()) }
        activeDaemonId = daemonId
        loadStartedAt = now()
        hasCompletedInitialLoad = false
        _state.update { it.copy(error = null, hasLoaded = false) }
        clearDaemonOffline()
        // Jobs from a previous start are cancelled before new ones launch, so only one stream, one
        // snapshot fetch and one poller run at a time.
        stop()
        restOneShotJob = scope.launch {
            try {
                val list = source.fetchPanes(daemonId)
                // A failed machine-name lookup leaves the name null and does not fail the load.
                val machineName = runCatching { source.fetchConnectedMacName() }.getOrNull()
                // Don't overwrite live WebSocket panes with an older REST snapshot.
                if (!_state.value.hasLoaded) mergePanes(list)
                noteLoadSucceeded()
                _state.update { it.copy(connectedMachineName = machineName) }
            } catch (e: CancellationException) {
                // java.util.concurrent.CancellationException covers coroutine cancellation. It is
                // rethrown so stop() is not swallowed by the generic Exception catch below.
                throw e
            } catch (e: RelayError.DaemonOffline) {
                markDaemonOffline(e.reason)
                startRestPolling(scope)
            } catch (e: Exception) {
                Log.w("PaneStore", "fetchPanes failed: ${e.javaClass.simpleName}: ${e.message}", e)
                // Only surface a transient fetch error if we haven't loaded yet.
                // Otherwise the stream is still producing live data.
                if (!_state.value.hasLoaded) {
                    // Once a load has succeeded, fetch errors stay silent and the stream is
                    // trusted.
                    _state.update { it.copy(error = "Couldn't load panes. Check your connection and try again.") }
                }
            }
        }
        streamJob = scope.launch {
            try {
                source.paneListStream(daemonId).collect { updated ->
                    // An empty emission while panes are shown is confirmed
                    // against a REST snapshot before the list is cleared.
                    if (updated.isEmpty() && _state.value.panes.isNotEmpty()) {
                        // This fetches for the current activeDaemonId, not the stream's argument.
                        // A failed fetch yields null and falls through to accepting the empty
                        // list.
                        val snapshot = runCatching { source.fetchPanes(activeDaemonId) }.getOrNull()
                        if (!snapshot.isNullOrEmpty()) {
                            mergePanes(snapshot)
                            noteLoadSucceeded()
                            return@collect
                        }
                    }
                    mergePanes(updated)
                    noteLoadSucceeded()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: RelayError.DaemonOffline) {
                markDaemonOffline(e.reason)
                startRestPolling(scope)
            } catch (e: Exception) {
                Log.w("PaneStore", "pane stream failed: ${e.javaClass.simpleName}: ${e.message}", e)
                // Stream died without forwarding a known RelayError. Keep
                // showing whatever we have and fall back to REST polling.
                _state.update { it.copy(error = "Live updates offline. Check your connection and try again.") }
                startRestPolling(scope)
            }
        }
        timeoutJob = scope.launch {
            delay(loadingTimeoutMs)
            markLoadingTimedOutIfStuck()
        }
    }

    /**
     * REST poll used as a fallback when the live stream fails or the daemon
     * reports offline. Skips fetching while the app is in the background.
     */
    private fun startRestPolling(scope: CoroutineScope) {
        // The stream and the one-shot fetch can both start polling, so the older poller is
        // cancelled to keep only one.
        fallbackPollJob?.cancel()
        // Without a paired Mac, polling never starts and the previous poller stays cancelled.
        if (!hasPairedMac()) return
        fallbackPollJob = scope.launch {
            // The first fetch comes after 1.5 s. Later ticks wait 5 s, or 30 s while offline.
            var interval = 1_500L
            while (isActive) {
                // In the background no fetch is made, but the wait and interval update still run,
                // so polling resumes within one interval.
                if (!AppForegroundState.isForeground()) {
                    delay(interval)
                    interval = nextPollIntervalMs()
                    continue
                }
                try {
                    val list = source.fetchPanes(activeDaemonId)
                    mergePanes(list)
                    noteLoadSucceeded()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: RelayError.DaemonOffline) {
                    markDaemonOffline(e.reason)
                } catch (e: Exception) {
                    // Transient failure; retry on the next tick.
                }
                delay(interval)
                interval = nextPollIntervalMs()
            }
        }
    }

    // The slow interval applies if either this store or the external check reports the daemon
    // offline.
    internal fun nextPollIntervalMs(): Long =
        if (!_state.value.isDaemonOffline && !isDaemonKnownOffline()) 5_000L else OFFLINE_KEEPALIVE_INTERVAL_MS

    suspend fun refresh() {
        try {
            val list = source.fetchPanes(activeDaemonId)
            mergePanes(list)
            // Unlike noteLoadSucceeded, a manual refresh does not set hasLoaded or mark the
            // initial load complete.
            clearDaemonOffline()
            _state.update { it.copy(error = null) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: RelayError.DaemonOffline) {
            markDaemonOffline(e.reason)
        } catch (e: Exception) {
            // Keep the current state; the next refresh or poll retries.
        }
    }

    fun stop() {
        streamJob?.cancel()
        streamJob = null
        restOneShotJob?.cancel()
        restOneShotJob = null
        timeoutJob?.cancel()
        timeoutJob = null
        fallbackPollJob?.cancel()
        fallbackPollJob = null
    }

    private companion object {
        const val OFFLINE_KEEPALIVE_INTERVAL_MS = 30_000L
        const val OFFLINE_SIGNAL_THRESHOLD = 2
    }
}
