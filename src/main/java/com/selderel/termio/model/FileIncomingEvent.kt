/*
 * Serializable record of an uploaded file with optional agent labels; the expiry test is strict,
 * so a file exactly 900000 ms old still counts as live.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
data class FileIncomingEvent(
    val token: String,
    val filename: String,
    val mimeType: String,
    val size: Int,
    val uploadedAtMs: Long,
    val agentSlug: String? = null,
    val agentDisplay: String? = null,
    val agentColor: String? = null,
) {
    /**
     * The token doubles as the id, so events with equal tokens share an id.
     */
    val id: String get() = token

    // An incoming file expires 900 seconds after upload.
    fun isExpired(nowMs: Long = System.currentTimeMillis()): Boolean =
        (nowMs - uploadedAtMs) / 1000.0 > 900.0
}
