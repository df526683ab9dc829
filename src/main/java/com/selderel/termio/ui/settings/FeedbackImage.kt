package com.selderel.termio.ui.settings

import com.selderel.termio.util.ImageCompressor
import java.util.Base64

/**
 * Encoding step for feedback images: turns picked image bytes into a compressed JPEG
 * and then into the Base64 + format pair passed on with the feedback.
 */
internal object FeedbackImage {

    /** Re-encodes raw image bytes to a JPEG via [ImageCompressor] with its default settings. */
    fun encodeJpeg(imageBytes: ByteArray): ByteArray? = ImageCompressor.compress(imageBytes)

    /**
     * Builds the `(imageBase64, imageFormat)` pair: the JPEG bytes Base64-encoded with format
     * `"jpg"`, or `(null, null)` when there is no image.
     */
    fun relayArgs(jpegBytes: ByteArray?): Pair<String?, String?> =
        if (jpegBytes == null) {
            // Both values are null together, so a format is never sent without image data.
            null to null
        } else {
            // Uses the basic Base64 encoder, which adds no line breaks. The format is always "jpg"
            // because input is expected from encodeJpeg.
            Base64.getEncoder().encodeToString(jpegBytes) to "jpg"
        }
}
