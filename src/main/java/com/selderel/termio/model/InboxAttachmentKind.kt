/*
 * Serializable media type of an attachment; each constant is encoded under a lowercase name.
 */
package com.selderel.termio.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class InboxAttachmentKind {
    @SerialName("image")
    IMAGE,
    @SerialName("video")
    VIDEO,
}
