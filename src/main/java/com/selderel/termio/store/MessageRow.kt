package com.selderel.termio.store

/**
 * One persisted message per pane; text, image JSON, snapshot and end are optional.
 */
data class MessageRow(
    val entryUuid: String,
    val paneId: String,
    val role: String,
    val text: String?,
    val imagePathsJson: String?,
    val snapshot: String?,
    val createdAtMs: Long,
    val endedAtMs: Long?,
)
