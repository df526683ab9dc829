package com.selderel.termio.ui.terminal

/** Saved place of a floating terminal control, as fractions 0..1 of the free width and height. */
data class TerminalControlPosition(
    val x: Float,
    val y: Float,
)
