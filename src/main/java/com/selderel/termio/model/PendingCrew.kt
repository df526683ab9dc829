/*
 * Holds pending crew details with a creation time, so callers can discard entries older than
 * TTL_SECONDS.
 */
package com.selderel.termio.model

/** A pending crew. Expires after [TTL_SECONDS]. */
data class PendingCrew(
    val project: String,
    val expectedCoworkers: Int,
    val agentKind: String?,
    val createdAtMs: Long,
) {
    /**
     * Strictly greater: an age of 90000 ms is not expired, 90001 ms is.
     */
    fun isExpired(nowMs: Long = System.currentTimeMillis()): Boolean =
        (nowMs - createdAtMs) / 1000.0 > TTL_SECONDS

    companion object {
        const val TTL_SECONDS = 90.0
    }
}
