/*
 * Times how long a terminal pane takes to open, for a random fraction of opens. begin decides
 * whether to sample and records the start times, received notes the first receive time, and
 * complete builds one payload from them. The companion keeps one current pane and its sample, so
 * repeated forPane calls for that pane share a sample.
 */
package com.selderel.termio.ui.terminal

import android.os.SystemClock
import com.selderel.termio.terminal.TerminalProtocol
import java.time.Instant
import java.util.UUID
import kotlin.random.Random

class TerminalOpenLatencySample private constructor(
    val openId: String,
    val tapAtMonotonicMs: Long,
    val clientBuild: String,
    val clientTapAtUtc: String,
    val reason: String,
    val overheadMs: Double,
) {
    /**
     * Stays null until received runs, and complete then reports null for the first receive time.
     */
    private var firstReceiveAtUtc: String? = null

    @Volatile
    private var reported = false

    @Synchronized
    fun received() {
        // Only the first call records a time; later calls keep it.
        if (firstReceiveAtUtc == null) {
            firstReceiveAtUtc = Instant.now().toString()
        }
    }

    @Synchronized
    fun complete(): TerminalProtocol.OpenLatencyPayload? {
        if (reported) return null
        reported = true
        return TerminalProtocol.OpenLatencyPayload(
            openId = openId,
            clientFirstReadableFrameMonotonicMs = SystemClock.elapsedRealtime(),
            clientFirstReceiveAtUtc = firstReceiveAtUtc,
            clientFirstReadableAtUtc = Instant.now().toString(),
            clientInstrumentationOverheadMs = overheadMs,
        )
    }

    companion object {
        private const val DEFAULT_SAMPLE_EVERY = 10
        private var selectedPane: String? = null
        private var selectedSample: TerminalOpenLatencySample? = null

        fun select(paneId: String) {
            selectedPane = paneId
            selectedSample = begin("user_open")
        }

        fun forPane(paneId: String): TerminalOpenLatencySample? {
            // Also true on the first call, while selectedPane is null. A null result from begin is
            // stored too, so that pane goes unsampled until select runs or another pane is asked
            // for.
            if (selectedPane != paneId) {
                selectedPane = paneId
                selectedSample = begin("surface_created")
            }
            return selectedSample
        }

        fun begin(reason: String = "user_open"): TerminalOpenLatencySample? {
            val overheadStartNs = SystemClock.elapsedRealtimeNanos()
            // A system property can override the rate, clamped to 1..1000, so "5000" becomes 1000;
            // a missing or non-numeric value falls back to 10.
            val sampleEvery = System.getProperty("termio.terminalOpenLatencySampleEvery")
                ?.toIntOrNull()
                ?.coerceIn(1, 1000)
                ?: DEFAULT_SAMPLE_EVERY
            // Keeps about one call in sampleEvery: with 10, nextInt returns 0 about 10% of the
            // time, and with 1 every call is kept.
            if (Random.nextInt(sampleEvery) != 0) return null
            val tapAtMonotonicMs = SystemClock.elapsedRealtime()
            val openId = UUID.randomUUID().toString().replace("-", "")
            val clientTapAtUtc = Instant.now().toString()
            // Nanoseconds to milliseconds, so 250000 ns gives 0.25.
            val overheadMs = (SystemClock.elapsedRealtimeNanos() - overheadStartNs) / 1_000_000.0
            return TerminalOpenLatencySample(
                openId = openId,
                tapAtMonotonicMs = tapAtMonotonicMs,
                clientBuild = "0.1.195+221",
                clientTapAtUtc = clientTapAtUtc,
                reason = reason,
                overheadMs = overheadMs,
            )
        }
    }
}
