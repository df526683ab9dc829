package com.selderel.termio.ui.terminal

/**
 * Builds xterm modifier-encoded byte sequences for special
 * (cursor-movement + navigation + function F1–F12) keys so that
 * Option/Control combined with those keys produces the matching
 * xterm sequence.
 *
 * xterm modifier parameter: the value written after `;` is `1 + bitmap`
 * where bitmap bits are: Option(alt)=2, Control=4. We only
 * generate sequences when at least one modifier bit is set.
 */
object RawTerminalModifiedSpecialKeys {

    // -----------------------------------------------------------------------
    // Form descriptor for a key's un-modified escape sequence
    // -----------------------------------------------------------------------
    private sealed interface Form {
        /** CSI key: ESC [ 1 ; <mod> <finalByte> */
        data class Csi(val finalByte: Byte) : Form
        /** CSI ~ key: ESC [ <number> ; <mod> ~ */
        data class Tilde(val number: Int) : Form
    }

    // -----------------------------------------------------------------------
    // Map RawTerminalKey → its un-modified escape form (null = unsupported)
    // -----------------------------------------------------------------------
    private fun formFor(key: RawTerminalKey): Form? = when (key) {
        // CSI finals
        RawTerminalKey.Up    -> Form.Csi('A'.code.toByte())
        RawTerminalKey.Down  -> Form.Csi('B'.code.toByte())
        RawTerminalKey.Right -> Form.Csi('C'.code.toByte())
        RawTerminalKey.Left  -> Form.Csi('D'.code.toByte())
        RawTerminalKey.Home  -> Form.Csi('H'.code.toByte())
        // End uses final F and Home uses H. Both share the "1 ; mod" CSI form with the arrows.
        RawTerminalKey.End   -> Form.Csi('F'.code.toByte())
        // CSI N ~ keys
        RawTerminalKey.Insert   -> Form.Tilde(2)
        RawTerminalKey.Delete   -> Form.Tilde(3)
        RawTerminalKey.PageUp   -> Form.Tilde(5)
        RawTerminalKey.PageDown -> Form.Tilde(6)
        // Function F1–F12 (F1–F4 use CSI finals; F5–F12 use CSI ~)
        is RawTerminalKey.Function -> when (key.n) {
            // F1–F4 take the same "1 ; mod" prefix as the arrow keys, with finals P, Q, R and S in
            // place of A–D.
            1  -> Form.Csi('P'.code.toByte())       // ESC [ 1 ; mod P
            2  -> Form.Csi('Q'.code.toByte())       // ESC [ 1 ; mod Q
            3  -> Form.Csi('R'.code.toByte())       // ESC [ 1 ; mod R
            4  -> Form.Csi('S'.code.toByte())       // ESC [ 1 ; mod S
            5  -> Form.Tilde(15)                    // ESC [ 15 ; mod ~
            6  -> Form.Tilde(17)
            7  -> Form.Tilde(18)
            8  -> Form.Tilde(19)
            9  -> Form.Tilde(20)
            10 -> Form.Tilde(21)
            // The tilde numbers are not contiguous (16 and 22 are skipped), so they cannot be
            // computed from n.
            11 -> Form.Tilde(23)
            12 -> Form.Tilde(24)
            else -> null
        }
        else -> null
    }

    // -----------------------------------------------------------------------
    // Compute xterm modifier parameter from Option + Control flags.
    // bitmap = 0; if Option (alt): bitmap += 2; if Control: bitmap += 4.
    // modifier = 1 + bitmap. If bitmap == 0 return null (no modifier).
    // -----------------------------------------------------------------------
    private fun csiModifierParameter(option: Boolean, control: Boolean): Int? {
        var bitmap = 0
        if (option) bitmap += 2
        if (control) bitmap += 4
        // Option only gives 3, Control only gives 5, and both give 7. The value 1 is never
        // returned; no modifiers means null.
        return if (bitmap == 0) null else 1 + bitmap
    }

    /**
     * Resolve modified byte sequence for [key] with the bit combination of
     * [option] (alt) and [control]. Shift+Tab yields the back-tab sequence.
     * Returns `null` when the bitmap is empty (`modifier == 1`, no modifiers
     * set) or the key has no modified form.
     */
    fun resolve(
        key: RawTerminalKey,
        shiftOn: Boolean,
        option: Boolean,
        control: Boolean,
    ): ByteArray? {
        // Shift+Tab maps to back-tab.
        if (key == RawTerminalKey.Tab && shiftOn) {
            // Shift+Tab is checked before the modifier bitmap, so it yields back-tab even with no
            // Option or Control, and Option/Control are ignored for it.
            return RawTerminalKeyMapBytesGenerated.Fixed.backTab
        }
        // Shift never enters the bitmap, so Shift alone, or no modifier at all, returns null here
        // before the key is even looked up.
        val modifier = csiModifierParameter(option, control) ?: return null
        val form = formFor(key) ?: return null
        // Example: Control+Up gives ESC [ 1 ; 5 A, and Option+F5 gives ESC [ 15 ; 3 ~.
        return when (form) {
            is Form.Csi -> {
                // ESC [ 1 ; <mod> <finalByte>  — CSI final keys
                byteArrayOf(0x1B, 0x5B) +                                     // ESC [
                    "1".toByteArray(Charsets.US_ASCII) +                     // 1
                    ";".toByteArray(Charsets.US_ASCII) +                     // ;
                    modifier.toString().toByteArray(Charsets.US_ASCII) +     // modifier
                    byteArrayOf(form.finalByte)                               // finalByte
            }
            is Form.Tilde -> {
                // ESC [ <number> ; <mod> ~  — CSI N~ keys
                byteArrayOf(0x1B, 0x5B) +                                     // ESC [
                    "${form.number};${modifier}~".toByteArray(Charsets.US_ASCII)
            }
        }
    }
}
