package com.selderel.termio.store

import android.content.SharedPreferences
import com.selderel.termio.util.AppForegroundState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Owns the foreground-only ping cadence, the latest RTT, a rolling average,
 * and the three-bucket status.
 *
 * The probe is injected (`suspend () -> latencyMillis?`) so the ping logic does
 * not depend on a concrete transport. Persists the "Show latency in header"
 * toggle under [KEY_SHOW_IN_HEADER], defaulting OFF.
 */
class LatencyStore(
    private val probe: suspend () -> Double?,
    private val prefs: SharedPreferences? = null,
) {
    private val _latestRttMs = MutableStateFlow<Double?>(null)

    /** Latest measured RTT in milliseconds, or null when unknown. */
    val latestRttMs: StateFlow<Double?> = _latestRttMs.asStateFlow()

    private val _averageRttMs = MutableStateFlow<Double?>(null)

    /** Rolling average of the most recent [SAMPLE_WINDOW] RTTs. */
    val averageRttMs: StateFlow<Double?> = _averageRttMs.asStateFlow()

    private val _status = MutableStateFlow(LatencyStatus.UNKNOWN)

    /** Bucketed health for header display. */
    val status: StateFlow<LatencyStatus> = _status.asStateFlow()

    private val _showInHeader = MutableStateFlow(
        prefs?.getBoolean(KEY_SHOW_IN_HEADER, false) ?: false,
    )

    /** "Show latency in header" — default OFF, persisted when prefs is wired. */
    val showInHeader: StateFlow<Boolean> = _showInHeader.asStateFlow()

    private var pingJob: Job? = null
    private val samples: ArrayDeque<Double> = ArrayDeque()

    /**
     * The flow updates at once and the pref is written asynchronously; without prefs the choice
     * lasts only for this instance.
     */
    fun setShowInHeader(value: Boolean) {
        _showInHeader.value = value
        prefs?.edit()?.putBoolean(KEY_SHOW_IN_HEADER, value)?.apply()
    }

    /**
     * Start the foreground-only ping cadence. Fires an immediate ping, then
     * every [PING_INTERVAL_MS]; later pings are skipped while [AppForegroundState]
     * reports the app in the background.
     * Idempotent — calling twice keeps a single loop. Cancel via [stop] (or by
     * cancelling [scope]).
     */
    fun start(scope: CoroutineScope) {
        // Only a live loop blocks a restart; a finished or cancelled job lets start launch a new
        // one.
        if (pingJob?.isActive == true) return
        pingJob = scope.launch {
            // This first ping runs even when the app is in the background.
            probeOnce()
            while (isActive) {
                delay(PING_INTERVAL_MS)
                // A skipped tick records nothing, so the latest, average and status keep their
                // last values.
                if (AppForegroundState.isForeground()) probeOnce()
            }
        }
    }

    fun stop() {
        pingJob?.cancel()
        pingJob = null
        // Dropping old samples keeps a later restart's average free of stale values.
        samples.clear()
        _latestRttMs.value = null
        _averageRttMs.value = null
        _status.value = LatencyStatus.UNKNOWN
    }

    /** Run a single probe; failures and null results are ignored. */
    suspend fun probeOnce() {
        // A thrown error or a null result leaves all published state unchanged.
        val sample = runCatching { probe() }.getOrNull() ?: return
        recordSample(sample)
    }

    /** Record a sample directly (also used by the ping loop). */
    fun recordSample(rttMs: Double) {
        samples.addLast(rttMs)
        // Keeps at most 20 samples; the 21st drops the oldest.
        while (samples.size > SAMPLE_WINDOW) samples.removeFirst()
        _latestRttMs.value = rttMs
        _averageRttMs.value = samples.average()
        // Status follows the newest sample, not the average. For example, an average of 150 with a
        // latest of 600 gives SLOW.
        _status.value = classify(rttMs)
    }

    /**
     * Bounds are exclusive: 199.9 is GOOD, 200 is OK, and 500 is SLOW.
     */
    private fun classify(ms: Double): LatencyStatus = when {
        ms < RTT_GOOD_THRESHOLD_MS -> LatencyStatus.GOOD
        ms < RTT_OK_THRESHOLD_MS -> LatencyStatus.OK
        else -> LatencyStatus.SLOW
    }

    companion object {
        const val SAMPLE_WINDOW = 20
        const val PING_INTERVAL_MS = 15_000L
        const val RTT_GOOD_THRESHOLD_MS = 200.0
        const val RTT_OK_THRESHOLD_MS = 500.0
        const val KEY_SHOW_IN_HEADER = "claudeBridge.showLatencyInHeader"
    }
}
