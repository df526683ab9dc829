/*
 * Holds the byte sequences for the raw terminal keyboard's keys in three groups: a Fixed set
 * covering the editing, navigation and special keys, an Application set with a second form of the
 * four arrow keys only, and a map of function keys numbered 1 through 12. Every value is a plain
 * ByteArray held in an object, so it is created once when its object is first used and shared by
 * every reader, and a write into one array is seen by all of them.
 */
package com.selderel.termio.ui.terminal

object RawTerminalKeyMapBytesGenerated {
    object Fixed {
        val escape: ByteArray = byteArrayOf(0x1b)
        val tab: ByteArray = byteArrayOf(0x09)
        val enter: ByteArray = byteArrayOf(0x0d)
        val backspace: ByteArray = byteArrayOf(0x7f)
        val space: ByteArray = byteArrayOf(0x20)
        val up: ByteArray = byteArrayOf()
        val down: ByteArray = byteArrayOf()
        val right: ByteArray = byteArrayOf()
        val left: ByteArray = byteArrayOf()
        val insert: ByteArray = byteArrayOf()
        val home: ByteArray = byteArrayOf()
        val pageUp: ByteArray = byteArrayOf()
        val delete: ByteArray = byteArrayOf()
        val end: ByteArray = byteArrayOf()
        val pageDown: ByteArray = byteArrayOf()
        val tilde: ByteArray = byteArrayOf(0x7e)
        val backTab: ByteArray = byteArrayOf()
        val pause: ByteArray = byteArrayOf()
        val printScreen: ByteArray = byteArrayOf()
        val scrollLock: ByteArray = byteArrayOf()
    }

    /**
     * Only the four arrow keys have a second form here; every other key has just its Fixed entry.
     */
    object Application {
        val up: ByteArray = byteArrayOf()
        val down: ByteArray = byteArrayOf()
        val right: ByteArray = byteArrayOf()
        val left: ByteArray = byteArrayOf()
    }

    /**
     * Keys run from 1 to 12, so a get with any other number returns null.
     */
    val function: Map<Int, ByteArray> = mapOf(
        1 to byteArrayOf(),
        2 to byteArrayOf(),
        3 to byteArrayOf(),
        4 to byteArrayOf(),
        5 to byteArrayOf(),
        6 to byteArrayOf(),
        7 to byteArrayOf(),
        8 to byteArrayOf(),
        9 to byteArrayOf(),
        10 to byteArrayOf(),
        11 to byteArrayOf(),
        12 to byteArrayOf()
    )
}
