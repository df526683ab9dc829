/*
 * Serializable record holding a file's token, name, size and MIME type.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
data class FileNotificationPayload(
    val token: String,
    val filename: String,
    val size: Int,
    val mimeType: String,
)
