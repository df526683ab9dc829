/*
 * Models an Fn-layer result, either a key or a caps lock toggle, and the corner label shown for
 * each.
 */
package com.selderel.termio.ui.terminal

sealed class RawTerminalFnTarget {
    data class Key(val key: RawTerminalKey) : RawTerminalFnTarget()
    object ToggleCapsLock : RawTerminalFnTarget()

    val cornerLabel: String
        get() = when (this) {
            is Key -> key.cornerLabel
            ToggleCapsLock -> "Caps"
        }
}
