/*
 * Models each key of an on-screen raw terminal keyboard as a sealed hierarchy of singleton objects
 * and of data classes that carry a character or a number. bytes() turns a key into what is written
 * to the terminal: fixed keys come from tables in RawTerminalKeyMapBytesGenerated, arrows switch
 * to its Application table when application cursor mode is on, and letters, digits and symbols
 * encode their own character as UTF-8. The label properties give the text for the keycap, for its
 * base and corner positions, and for accessibility services.
 */
package com.selderel.termio.ui.terminal

/**
 * A key on the raw terminal keyboard, with the bytes it sends and the labels it shows.
 */
sealed class RawTerminalKey {
    object Escape : RawTerminalKey()
    object Tab : RawTerminalKey()
    object Enter : RawTerminalKey()
    object Backspace : RawTerminalKey()
    object Space : RawTerminalKey()

    data class Letter(val c: Char) : RawTerminalKey()
    data class Digit(val c: Char) : RawTerminalKey()
    data class Symbol(val c: Char) : RawTerminalKey()

    object Up : RawTerminalKey()
    object Down : RawTerminalKey()
    object Left : RawTerminalKey()
    object Right : RawTerminalKey()

    object Insert : RawTerminalKey()
    object Home : RawTerminalKey()
    object PageUp : RawTerminalKey()
    object Delete : RawTerminalKey()
    object End : RawTerminalKey()
    object PageDown : RawTerminalKey()

    data class Function(val n: Int) : RawTerminalKey()
    object Tilde : RawTerminalKey()
    object PrintScreen : RawTerminalKey()
    object ScrollLock : RawTerminalKey()
    object Pause : RawTerminalKey()

    /**
     * Shorthand with lowercase letters and normal cursor mode, so Letter('Q').bytes() yields the
     * single byte for "q".
     */
    fun bytes(): ByteArray = bytes(false)

    /**
     * uppercase only affects Letter keys, so Letter('a') sends "A" when it is true and "a" when it
     * is false. applicationCursorKeys only affects the four arrows. A Function key whose n has no
     * entry in the function map, such as 0, sends an empty array.
     */
    fun bytes(uppercase: Boolean, applicationCursorKeys: Boolean = false): ByteArray = when (this) {
        Escape -> RawTerminalKeyMapBytesGenerated.Fixed.escape
        Tab -> RawTerminalKeyMapBytesGenerated.Fixed.tab
        Enter -> RawTerminalKeyMapBytesGenerated.Fixed.enter
        Backspace -> RawTerminalKeyMapBytesGenerated.Fixed.backspace
        Space -> RawTerminalKeyMapBytesGenerated.Fixed.space
        Up -> if (applicationCursorKeys) RawTerminalKeyMapBytesGenerated.Application.up else RawTerminalKeyMapBytesGenerated.Fixed.up
        Down -> if (applicationCursorKeys) RawTerminalKeyMapBytesGenerated.Application.down else RawTerminalKeyMapBytesGenerated.Fixed.down
        Right -> if (applicationCursorKeys) RawTerminalKeyMapBytesGenerated.Application.right else RawTerminalKeyMapBytesGenerated.Fixed.right
        Left -> if (applicationCursorKeys) RawTerminalKeyMapBytesGenerated.Application.left else RawTerminalKeyMapBytesGenerated.Fixed.left
        Insert -> RawTerminalKeyMapBytesGenerated.Fixed.insert
        Home -> RawTerminalKeyMapBytesGenerated.Fixed.home
        PageUp -> RawTerminalKeyMapBytesGenerated.Fixed.pageUp
        Delete -> RawTerminalKeyMapBytesGenerated.Fixed.delete
        End -> RawTerminalKeyMapBytesGenerated.Fixed.end
        PageDown -> RawTerminalKeyMapBytesGenerated.Fixed.pageDown
        is Function -> RawTerminalKeyMapBytesGenerated.function[n] ?: ByteArray(0)
        Tilde -> RawTerminalKeyMapBytesGenerated.Fixed.tilde
        PrintScreen -> RawTerminalKeyMapBytesGenerated.Fixed.printScreen
        ScrollLock -> RawTerminalKeyMapBytesGenerated.Fixed.scrollLock
        Pause -> RawTerminalKeyMapBytesGenerated.Fixed.pause
        is Letter -> (if (uppercase) c.uppercaseChar() else c.lowercaseChar()).toString().toByteArray(Charsets.UTF_8)
        is Digit -> c.toString().toByteArray(Charsets.UTF_8)
        is Symbol -> c.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * Keycap text: letters show upper case whatever their stored case, and function keys show "F"
     * plus their number, so Function(12) gives "F12".
     */
    val label: String
        get() = when (this) {
            Escape -> "Esc"
            Tab -> "Tab"
            Enter -> "Enter"
            Backspace -> "⌫"
            Space -> "Space"
            is Letter -> c.uppercaseChar().toString()
            is Digit -> c.toString()
            is Symbol -> c.toString()
            Up -> "↑"
            Down -> "↓"
            Left -> "←"
            Right -> "→"
            Insert -> "Ins"
            Home -> "Home"
            PageUp -> "PgUp"
            Delete -> "Del"
            End -> "End"
            PageDown -> "PgDn"
            is Function -> "F$n"
            Tilde -> "~"
            PrintScreen -> "PrtScr"
            ScrollLock -> "ScrLK"
            Pause -> "Pause"
        }

    /**
     * Same as label except for letters, which show lower case, so Letter('Q') gives "q".
     */
    val baseDisplayLabel: String
        get() = if (this is Letter) c.lowercaseChar().toString() else label

    /**
     * Shortens the three longest labels to four characters for the small corner slot, and every
     * other key reuses label.
     */
    val cornerLabel: String
        get() = when (this) {
            PrintScreen -> "PrSc"
            ScrollLock -> "ScLk"
            Pause -> "Paus"
            else -> label
        }

    /**
     * Spoken text: arrows get words instead of glyphs, and the three keys that do nothing on a
     * terminal say so.
     */
    val accessibilityLabel: String
        get() = when (this) {
            Up -> "Up arrow"
            Down -> "Down arrow"
            Left -> "Left arrow"
            Right -> "Right arrow"
            is Function -> "F$n"
            PrintScreen -> "Print Screen (no effect on a terminal)"
            ScrollLock -> "Scroll Lock (no effect on a terminal)"
            Pause -> "Pause (no effect on a terminal)"
            is Letter -> c.uppercaseChar().toString()
            else -> label
        }
}
