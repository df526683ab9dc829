package com.selderel.termio.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Remote message belonging to a pane. [id] is read from the `entry_uuid` key
 * and [content] from the `text` key.
 */
@Serializable
data class RemoteMessage(
    @SerialName("entry_uuid") val id: String? = null,
    val paneId: String,
    val role: String,
    @SerialName("text") val content: String? = null,
    val createdAtMs: Long? = null,
    val imagePaths: List<String>? = null,
) {
    /** An entry is renderable if it carries non-blank text or at least one
     *  image path. */
    val isDisplayable: Boolean
        get() = !content.isNullOrBlank() || imagePaths?.isNotEmpty() == true
}
