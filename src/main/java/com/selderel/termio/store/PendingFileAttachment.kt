package com.selderel.termio.store

/**
 * Image or file attachment, kept as opaque bytes.
 */
data class PendingFileAttachment(
    val bytes: ByteArray,
    val filename: String,
    val mimeType: String,
)
