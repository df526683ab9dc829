/*
 * Enumerates fourteen named keys, including modifiers, arrow keys and ENTER.
 */
package com.selderel.termio.ui.terminal

enum class RawTerminalActionKey {
    SHIFT,
    BACKSPACE,
    FN,
    CONTROL,
    OPTION,
    COMMAND,
    ESCAPE,
    TAB,
    SPACE,
    LEFT,
    DOWN,
    UP,
    RIGHT,
    ENTER,
}
