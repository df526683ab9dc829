/*
 * Serializable metadata for one inbox attachment and its media details.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

/**
 * Width, height and duration default to null, so serialized input may omit them.
 */
@Serializable
data class InboxAttachment(
    val token: String,
    val kind: InboxAttachmentKind,
    val filename: String,
    val mimeType: String,
    val size: Long,
    val width: Int? = null,
    val height: Int? = null,
    val durationMs: Long? = null,
)
