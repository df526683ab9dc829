/*
 * Holds a file attachment's raw bytes together with the filename and MIME type that describe them.
 */
package com.selderel.termio.ui.composer

internal data class ComposerFileAttachment(
    val bytes: ByteArray,
    val filename: String,
    val mimeType: String,
)
