/*
 * Which key layer is active: none, Shift or Fn.
 */
package com.selderel.termio.ui.terminal

enum class RawTerminalActiveLayer {
    NONE,
    SHIFT,
    FN,
}
