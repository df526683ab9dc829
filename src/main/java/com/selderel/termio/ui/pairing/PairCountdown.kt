/*
 * Stateless helpers turn a pairing expiry, given in epoch milliseconds, plus a caller-supplied
 * current time into remaining seconds, countdown text, a 0–1 progress fraction and an expiry flag.
 * remainingText builds on remainingSeconds. parseExpiry produces the expiry value from a UTC
 * string, and formatShortCode splits eight-character codes for display.
 */
package com.selderel.termio.ui.pairing

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object PairCountdown {
    const val TTL_MS = 30 * 60 * 1000L
    const val SHORT_CODE_TTL_MS = 10 * 60 * 1000L

    fun remainingSeconds(nowMs: Long, expiresAtMs: Long): Long {
        // Integer division truncates, so 1999 ms left gives 1 s, and a past expiry clamps to 0.
        return ((expiresAtMs - nowMs) / 1000L).coerceAtLeast(0)
    }

    fun remainingText(nowMs: Long, expiresAtMs: Long): String {
        val seconds = remainingSeconds(nowMs, expiresAtMs)
        // Because of truncation, under one second left already reads "Expired" even while
        // isExpired is still false.
        if (seconds == 0L) return "Expired"
        val minutes = seconds / 60
        val rest = seconds % 60
        // For example, 125 s gives "2:05 remaining".
        return String.format("%d:%02d remaining", minutes, rest)
    }

    fun fraction(nowMs: Long, expiresAtMs: Long, ttlMs: Long = TTL_MS): Double {
        // For example, 15 minutes left of the default 30-minute TTL gives 0.5. Clamping keeps
        // past-expiry or over-TTL values within 0..1.
        val remaining = (expiresAtMs - nowMs).toDouble() / ttlMs.toDouble()
        return remaining.coerceIn(0.0, 1.0)
    }

    fun isExpired(nowMs: Long, expiresAtMs: Long): Boolean = nowMs >= expiresAtMs

    // Expiry timestamps arrive as UTC "yyyy-MM-dd HH:mm:ss"; unparseable input yields null.
    fun parseExpiry(raw: String): Long? = runCatching {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.parse(raw)?.time
    }.getOrNull()

    /**
     * For example, "ABCD1234" becomes "ABCD 1234", and any other length is returned unchanged.
     */
    fun formatShortCode(code: String): String =
        if (code.length == 8) "${code.take(4)} ${code.takeLast(4)}" else code
}
