/*
 * Each terminal navigation key is paired with a tmux key name; DELETE maps to BSpace.
 */
package com.selderel.termio.ui.composer

enum class TerminalNavKey(val tmuxKeyName: String) {
    ESCAPE("Escape"),
    UP("Up"),
    DOWN("Down"),
    LEFT("Left"),
    RIGHT("Right"),
    ENTER("Enter"),
    DELETE("BSpace"),
    ;

    val testTag: String
        get() = "terminalNavKey.${name.lowercase()}"
}
