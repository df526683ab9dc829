package com.selderel.termio.ui.terminal

object RawTerminalByteTransform {
    /**
     * Ctrl: for a single ASCII letter byte, maps its uppercase form to (code - 'A'.code + 1).
     * Non-alpha or multi-byte input passes through unchanged.
     */
    fun applyControl(bytes: ByteArray): ByteArray {
        if (bytes.size != 1) return bytes
        // Mask so the byte reads as 0..255 instead of a negative signed value.
        val c = bytes[0].toInt() and 0xFF
        val upper = Character.toUpperCase(c.toChar())
        return if (upper in 'A'..'Z') {
            // Upper- and lowercase give the same code, e.g. 'c' or 'C' gives 3 - 1 + 1 = 0x03.
            val ctrl = (upper.code - 'A'.code + 1).toByte()
            byteArrayOf(ctrl)
        } else {
            bytes
        }
    }

    /** Option: prepend ESC */
    fun applyOption(bytes: ByteArray): ByteArray = byteArrayOf(0x1B) + bytes
}
