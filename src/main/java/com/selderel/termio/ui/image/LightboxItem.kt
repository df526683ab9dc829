package com.selderel.termio.ui.image

/**
 * One item in the image lightbox. Two source flavours:
 *
 * - [Path]: daemon path or opaque token, optionally with its own
 *   [ImageModelResolver].
 * - [Bytes]: raw image bytes already on the device.
 */
sealed class LightboxItem {
    data class Path(val path: String, val resolverOverride: ImageModelResolver? = null) : LightboxItem()
    /**
     * Data class equality on a ByteArray compares references, not contents.
     */
    data class Bytes(val bytes: ByteArray) : LightboxItem()
}
