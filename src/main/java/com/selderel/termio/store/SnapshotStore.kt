package com.selderel.termio.store

import android.util.Log
import com.selderel.termio.network.RelayError
import com.selderel.termio.telemetry.TelemetryClient
import com.selderel.termio.telemetry.TelemetryMetaValue
import com.selderel.termio.util.AppForegroundState
import com.selderel.termio.util.ContentFilter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Load timeout in milliseconds: 8,000 ms is eight seconds.
 */
private const val LOAD_TIMEOUT_MS = 8_000L
private const val TAG = "SnapshotStore"

/**
 * Per-pane terminal snapshot state machine: seeds from an optional disk cache,
 * fetches an initial snapshot, then follows the live frame stream.
 */
class SnapshotStore(
    private val source: SnapshotSource,
    val paneId: String,
    coordinator: AccountResetCoordinator? = null,
    private val onPaywall: (RelayError.PaywallRequired) -> Unit = {},
    /**
     * Enable the periodic foreground heartbeat refresh loop. Defaults to true
     * for production use. Unit tests driving `open()` to streaming state can
     * pass `heartbeatEnabled = false` to avoid leaving a perpetual
     * `while(isActive){ delay(…); … }` loop running.
     */
    private val heartbeatEnabled: Boolean = true,
    private val heartbeatIntervalMs: Long = 10_000L,
    diffDispatcher: CoroutineDispatcher = Dispatchers.Default,
    /**
     * Returns the current pane's daemon id, attached to telemetry events and
     * warning logs.
     */
    private val daemonId: () -> Int? = { null },
    /**
     * Optional per-pane disk cache for instant cold-start.
     * When provided the store seeds [lineBuffer] from the cache along the
     * synchronous [open] path — no scope, no network — so the last rendered
     * screen is visible before the live fetch starts, and persists every
     * snapshot application thereafter. Null disables the feature.
     */
    private val snapshotCache: SnapshotCache? = null,
) : AccountScopedStore {

    data class TerminalState(
        val isLive: Boolean = false,
        val isLoading: Boolean = false,
        val isReconnecting: Boolean = false,
        val isPaused: Boolean = false,
        val paneCapReached: Boolean = false,
        /**
         * Paywall payload when [paneCapReached] is true. Null while
         * no cap is in effect.
         */
        val paywallError: RelayError.PaywallRequired? = null,
        /** True once the initial load failed or timed out without content. */
        val loadError: Boolean = false,
        /**
         * Pane's most-recent reported `cols` from the initial snapshot or a
         * stream frame. Null until a value with `cols` arrives.
         */
        val paneCols: Int? = null,
    )

    val lineBuffer = LineBuffer(diffDispatcher = diffDispatcher)

    private val _lines = MutableStateFlow<List<LineBuffer.Entry>>(emptyList())
    val lines: StateFlow<List<LineBuffer.Entry>> = _lines.asStateFlow()

    private val _statusFooter = MutableStateFlow<List<String>>(emptyList())
    val statusFooter: StateFlow<List<String>> = _statusFooter.asStateFlow()

    private val _state = MutableStateFlow(TerminalState())
    val state: StateFlow<TerminalState> = _state.asStateFlow()

    private var streamJob: Job? = null
    private var heartbeatJob: Job? = null
    private var pendingFrame: Pair<String, Int?>? = null
    private var lastSeq: Int? = null

    /**
     * Wall-clock time (ms) of the most recent stream frame applied by the
     * active collector (reset when the heartbeat starts). Read by the
     * heartbeat loop to decide whether to force a `source.refresh()`.
     */
    @Volatile
    private var lastFrameAtMs: Long = 0L

    init {
        // Registered at construction so an account reset reaches this store even if open() is
        // never called.
        coordinator?.register(this)
    }

    /**
     * Open: kicks the initial snapshot + incremental stream on the supplied
     * scope. Both run as children of `scope` so closing the parent kills them.
     * Does nothing while a stream job is already running.
     *
     * `startNetwork=false` only seeds from the cache and updates the loading
     * state, without fetching or streaming.
     */
    fun open(scope: CoroutineScope, startNetwork: Boolean = true) {
        // Re-entry guard: retry(), detach() and close() null streamJob so a later open() can
        // proceed. With startNetwork=false streamJob stays null, so a following open() still
        // starts the network.
        if (streamJob != null) return
        // Route coalesced batches through the same scope so close()/detach()
        // can drop it.
        lineBuffer.attachCoalesceScope(scope)
        // Replaced on every open(), so coalesced batches always publish and persist through this
        // store.
        lineBuffer.onCoalescedApply = {
            publishLines()
            persistToCache()
        }
        // Track per-pane open.
        val openDaemonId = daemonId()
        val openMeta = mutableMapOf<String, TelemetryMetaValue>()
        // daemon_id is added only when known; otherwise the event is logged with an empty meta
        // map.
        if (openDaemonId != null) openMeta["daemon_id"] = TelemetryMetaValue.IntVal(openDaemonId)
        TelemetryClient.log("pane_opened", meta = openMeta)

        // Cold-start seed from the disk cache: synchronous, applied before going
        // async so the last rendered screen paints on the first frame. Only when
        // the buffer is empty.
        if (lineBuffer.lines.isEmpty()) {
            // Runs on the caller's thread before any launch, so the cached screen is published
            // before open() returns.
            val seed = snapshotCache?.get(paneId)
            if (seed != null && seed.lines.isNotEmpty()) {
                lineBuffer.seedFromCache(seed.lines)
                publishLines()
                // Forward the persisted paneCols so the first paint uses the
                // cached width; live frames correct it later.
                if (seed.paneCols != null) {
                    _state.value = _state.value.copy(paneCols = seed.paneCols)
                }
            }
        }

        // isLoading is true only when the cache seeded nothing; a seeded screen shows as content,
        // not as a skeleton.
        _state.value = _state.value.copy(isLive = false, isLoading = lineBuffer.lines.isEmpty(), isReconnecting = false)

        if (!startNetwork) return

        streamJob = scope.launch {
            // Fetch initial snapshot. Catch all failures so the stream below,
            // which remains the source of truth, still attaches.
            val seed = runCatching {
                val initial = source.initialSnapshot()
                lineBuffer.applySnapshotOffMain(ContentFilter.filterForLive(initial.content))
                // The initial snapshot only accepts a positive cols; stream frames accept any
                // non-null value.
                if (initial.cols != null && initial.cols > 0) {
                    _state.value = _state.value.copy(paneCols = initial.cols)
                }
                publishLines()
                persistToCache()
                // lastSeq is set only when the seed succeeds; otherwise the stream starts with
                // whatever watermark was already held.
                if (initial.seq != null) lastSeq = initial.seq
            }.onFailure { e ->
                if (e is CancellationException) throw e
                val d = daemonId()
                Log.w("SnapshotStore", "snapshot seed failed pane=$paneId daemonId=$d: ${e.javaClass.simpleName}: ${e.message}", e)
            }
            // Loading ends whether the seed succeeded or failed, so the skeleton gives way to the
            // stream or to the timeout.
            _state.value = _state.value.copy(isLoading = false)

            // Start the periodic heartbeat refresh loop unless disabled.
            if (heartbeatEnabled) startHeartbeat(scope)

            // Empty-pane safety: arm a one-shot 8s timeout so a pane with no
            // content and no stream frame doesn't sit on a perpetual skeleton.
            // The first collected frame cancels it. Not armed when lines are
            // already present.
            var sawFirstFrame = false
            // Armed only when neither the cache nor the initial snapshot supplied lines; otherwise
            // there is already something to show.
            val timeoutJob: Job? = if (lineBuffer.lines.isEmpty()) {
                scope.launch {
                    delay(8_000L)
                    // Re-checks after the delay: a frame, late content or a paywall in the
                    // meantime all suppress the error.
                    if (!sawFirstFrame && lineBuffer.lines.isEmpty() && !_state.value.paneCapReached) {
                        val d = daemonId()
                        Log.w("SnapshotStore", "snapshot load timed out with no frame pane=$paneId daemonId=$d")
                        val timeoutMeta = mutableMapOf<String, TelemetryMetaValue>()
                        if (d != null) timeoutMeta["daemon_id"] = TelemetryMetaValue.IntVal(d)
                        TelemetryClient.log("pane_snapshot_error", reasonCode = "load_timeout", meta = timeoutMeta)
                        _state.value = _state.value.copy(loadError = true)
                    }
                }
            } else null

            var streamFailure: Throwable? = null
            try {
                // getLastSeq is a lambda rather than a value so every reconnect reads the
                // watermark as it stands then, including seqs recorded while paused.
                source.frames(
                    sinceSeq = { lastSeq },
                    onReconnecting = ::onReconnecting,
                ).collect { event ->
                    sawFirstFrame = true
                    // Frame arrived — cancel the watchdog.
                    timeoutJob?.cancel()
                    // While paused only the newest frame is kept; each paused frame overwrites
                    // pendingFrame, so resume() applies the latest content once. lastSeq still
                    // advances, so a reconnect continues after the stored frame.
                    if (_state.value.isPaused) {
                        pendingFrame = event.content to event.seq
                        // Honour cols in the paused path so a resize landing
                        // while paused isn't lost.
                        if (event.cols != null) {
                            _state.value = _state.value.copy(paneCols = event.cols)
                        }
                        if (event.seq != null) lastSeq = event.seq
                        return@collect
                    }
                    // A reset frame replaces the whole screen, so the footer is kept and any
                    // stored paused frame is discarded as superseded.
                    if (event.reset == true) {
                        lineBuffer.reset(preserveFooter = true)
                        pendingFrame = null
                    }
                    lineBuffer.applySnapshotOffMain(ContentFilter.filterForLive(event.content))
                    publishLines()
                    if (event.seq != null) lastSeq = event.seq
                    // Stamp the live-frame timestamp for the heartbeat loop;
                    // heartbeat refreshes don't update it.
                    lastFrameAtMs = nowMs()
                    // A frame without cols keeps the last known width rather than clearing it.
                    val nextCols = event.cols ?: _state.value.paneCols
                    _state.value = _state.value.copy(
                        isLive = true,
                        isLoading = false,
                        isReconnecting = false,
                        loadError = false,
                        paneCols = nextCols,
                    )
                    persistToCache() // runs after the frame's apply chain drained
                }
                // The stream ended normally: the pane is no longer live, but loadError is left to
                // the no-frame check below.
                _state.value = _state.value.copy(isLive = false, isReconnecting = false)
            } catch (e: RelayError.PaywallRequired) {
                _state.value = _state.value.copy(
                    isLive = false,
                    isReconnecting = false,
                    paneCapReached = true,
                    paywallError = e,
                )
                onPaywall(e)
            } catch (e: CancellationException) {
                // Stop the watchdog and let the cancellation propagate.
                timeoutJob?.cancel()
                throw e
            } catch (e: Exception) {
                streamFailure = e
                val d = daemonId()
                Log.w("SnapshotStore", "snapshot stream failed pane=$paneId daemonId=$d: ${e.javaClass.simpleName}: ${e.message}", e)
                _state.value = _state.value.copy(isLive = false, isReconnecting = false)
            }
            // Stream ended (cleanly, by paywall or by failure): the watchdog
            // is no longer needed.
            timeoutJob?.cancel()
            // Completion-with-no-frame branch: the pane has nothing to render
            // and nothing left to wait for, whether the stream completed
            // without a frame or failed before one.
            //
            // We DON'T fire when:
            //  - paywall (handled in the paywall catch arm above), or
            //  - lines are already present (seed or cache contributed).
            if (
                !_state.value.paneCapReached &&
                lineBuffer.lines.isEmpty() &&
                !sawFirstFrame
            ) {
                // Checked in this order so a seed and stream that both failed report the combined
                // code rather than one of the single-cause codes.
                val reason = when {
                    seed.isFailure && streamFailure != null -> "seed_and_stream_failed"
                    seed.isFailure -> "seed_failed_stream_empty"
                    streamFailure != null -> "stream_failed_no_seed_content"
                    else -> "stream_completed_no_frames"
                }
                val errorMeta = mutableMapOf<String, TelemetryMetaValue>()
                val d = daemonId()
                if (d != null) errorMeta["daemon_id"] = TelemetryMetaValue.IntVal(d)
                TelemetryClient.log("pane_snapshot_error", reasonCode = reason, meta = errorMeta)
                _state.value = _state.value.copy(loadError = true)
            }
        }
    }

    /**
     * Re-run [open] from a clean slate. Cancels the prior load (if any),
     * resets [TerminalState.loadError] to false, and kicks a fresh
     * `open(scope, startNetwork = true)` call so a transient first-load
     * failure is recoverable without the user re-opening the pane.
     */
    fun retry(scope: CoroutineScope) {
        // streamJob is nulled after cancelling so the guard in open() lets the fresh start
        // through.
        streamJob?.cancel()
        streamJob = null
        heartbeatJob?.cancel()
        heartbeatJob = null
        _state.value = _state.value.copy(loadError = false)
        open(scope)
    }

    private fun onReconnecting(reconnecting: Boolean) {
        _state.value = _state.value.copy(isReconnecting = reconnecting)
    }

    /**
     * Periodic, foreground-only safety net for a stalled stream collector.
     * Every [heartbeatIntervalMs] we wake up, check that the app is in the
     * foreground (via [AppForegroundState]), and — if no stream frame has
     * been applied in the last [heartbeatIntervalMs] — call
     * [SnapshotSource.refresh] and apply a non-null result through
     * [LineBuffer.applySnapshotOffMain].
     *
     * Paused panes skip the refresh so the user's frozen view isn't mutated.
     *
     * The loop is cancelled by [retry], [detach], [close], a restart of the
     * heartbeat, or the scope cancelling.
     */
    private fun startHeartbeat(scope: CoroutineScope) {
        // Cancels any earlier loop so at most one heartbeat runs per store.
        heartbeatJob?.cancel()
        // Reset to "now" so we don't fire an immediate refresh on open() —
        // the initial seed already satisfies the recency contract.
        lastFrameAtMs = nowMs()
        heartbeatJob = scope.launch {
            while (isActive) {
                delay(heartbeatIntervalMs)
                if (!AppForegroundState.isForeground()) continue
                // Skips the refresh while frames are recent. With a 10000 ms interval and a frame
                // applied 4000 ms ago, 4000 < 10000 and this tick does nothing.
                if (nowMs() - lastFrameAtMs < heartbeatIntervalMs) continue
                val refreshed = source.refresh() ?: continue
                // Paused is checked after the refresh returns, so a result fetched while paused is
                // dropped and the frozen view stays unchanged.
                if (_state.value.isPaused) continue
                lineBuffer.applySnapshotOffMain(ContentFilter.filterForLive(refreshed))
                publishLines()
                persistToCache()
            }
        }
    }

    // Wall-clock timestamp source for frame recency checks.
    internal fun nowMs(): Long = System.currentTimeMillis()

    fun pause() {
        _state.value = _state.value.copy(isPaused = true)
    }

    fun resume() {
        _state.value = _state.value.copy(isPaused = false)
        pendingFrame?.let { frame ->
            pendingFrame = null
            // resume() is not a suspend function, so the stored frame is applied synchronously;
            // its seq was already recorded when it arrived.
            lineBuffer.applySnapshot(ContentFilter.filterForLive(frame.first))
            publishLines()
            persistToCache()
        }
    }

    fun togglePause() {
        if (_state.value.isPaused) resume() else pause()
    }

    /** Call when pane leaves view (back press, lifecycle hide). */
    fun detach() {
        heartbeatJob?.cancel()
        heartbeatJob = null
        streamJob?.cancel()
        streamJob = null
        // Drop the LineBuffer's reference to the now-cancelled scope.
        lineBuffer.detachCoalesceScope()
        _state.value = _state.value.copy(isLive = false, isLoading = false, isReconnecting = false)
    }

    /**
     * Full clear + stop: empties the buffer and resets all state, not just
     * the connection.
     */
    fun close() {
        heartbeatJob?.cancel()
        heartbeatJob = null
        streamJob?.cancel()
        streamJob = null
        // Drop the scope reference before reset() clears the buffer.
        lineBuffer.detachCoalesceScope()
        pendingFrame = null
        lineBuffer.reset()
        publishLines()
        lastSeq = null
        // A fresh TerminalState also clears paneCapReached, paywallError and paneCols, not only
        // the connection flags.
        _state.value = TerminalState()
    }

    /** Current sequence watermark. */
    fun currentSeq(): Int? = lastSeq

    internal fun publishLines() {
        val current = lineBuffer.lines
        // Emits only when the content changed; the published list comes from toList() and is
        // separate from the buffer's own list.
        if (_lines.value != current) {
            _lines.value = current.toList()
        }
        val footer = lineBuffer.statusFooter
        if (_statusFooter.value != footer) _statusFooter.value = footer
    }

    /**
     * Persist the current line buffer snapshot for instant cold-start.
     * No-op when no cache was injected.
     */
    internal fun persistToCache() {
        // Stores the width together with the lines so a cold start can paint at the cached width.
        snapshotCache?.store(paneId, lineBuffer.lines, _state.value.paneCols)
    }

    // An account change clears the buffer and all state fully rather than only detaching.
    override fun resetForAccountChange() { close() }
}
