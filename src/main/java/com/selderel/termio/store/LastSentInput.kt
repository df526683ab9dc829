package com.selderel.termio.store

import java.util.Base64
import kotlinx.serialization.Serializable

/**
 * Snapshot of what was just submitted: the text and the attached images.
 * Image bytes are base64-encoded so the snapshot serializes as plain text.
 */
@Serializable
data class LastSentInput(
    val text: String,
    val imagesBase64: List<String>,
) {
    /**
     * Decodes on every read, so each access allocates fresh byte arrays.
     */
    val images: List<ByteArray>
        get() = imagesBase64.map { Base64.getDecoder().decode(it) }

    companion object {
        /**
         * Encodes each image once here, keeping order, so the stored snapshot holds only strings.
         */
        fun of(text: String, images: List<ByteArray>): LastSentInput =
            LastSentInput(
                text = text,
                imagesBase64 = images.map { Base64.getEncoder().encodeToString(it) },
            )
    }
}
