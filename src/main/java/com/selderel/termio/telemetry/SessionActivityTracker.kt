/*
 * Measures the time from markStart to the next consume call and reports it as a bucket plus
 * clamped milliseconds. The start time is one shared AtomicLong in which 0 means no session is
 * running. As a result, each start is reported at most once.
 */
package com.selderel.termio.telemetry

import java.util.concurrent.atomic.AtomicLong

/**
 * Tracks session length for telemetry.
 */
object SessionActivityTracker {
    private val sessionStartMs = AtomicLong(0L)
    private const val MAX_DURATION_MS = 24 * 60 * 60 * 1000L

    fun markStart() {
        sessionStartMs.set(System.currentTimeMillis())
    }

    fun consumeDurationBucket(): String? = consumeSessionMetrics()?.first

    /**
     * Returns duration bucket + bounded raw duration, or null if no session was started.
     */
    fun consumeSessionMetrics(): Pair<String, Long>? {
        // getAndSet clears the start atomically, so a second consume, even from another thread,
        // returns null.
        val start = sessionStartMs.getAndSet(0L)
        if (start <= 0L) return null
        val raw = System.currentTimeMillis() - start
        // A clock set backwards yields 0, and anything over 24 hours yields 86,400,000.
        val ms = raw.coerceIn(0L, MAX_DURATION_MS)
        return durationBucket(ms) to ms
    }

    fun durationBucket(durationMs: Long): String = when {
        durationMs < 30_000L -> "0-30s"
        durationMs < 300_000L -> "30s-5m"
        durationMs < 1_800_000L -> "5m-30m"
        else -> "30m+"
    }
}
