/*
 * Lets a single list hold either a RawTerminalCap or a RawTerminalActionKey.
 */
package com.selderel.termio.ui.terminal

sealed class RawTerminalKeyItem {
    data class Cap(val cap: RawTerminalCap) : RawTerminalKeyItem()
    data class Action(val action: RawTerminalActionKey) : RawTerminalKeyItem()
}
