/*
 * Compresses raw images and Base64-encodes each one, tagging it with a jpg extension.
 */
package com.selderel.termio.ui.board

import com.selderel.termio.util.ImageCompressor
import java.util.Base64

internal object ReopenImageEncoder {
    /**
     * Images whose compression returns null are dropped, so the output can be shorter than the
     * input.
     */
    fun encode(raw: List<ByteArray>): List<Pair<String, String>> = raw.mapNotNull { r ->
        ImageCompressor.compress(r)?.let { Base64.getEncoder().encodeToString(it) to "jpg" }
    }
}
