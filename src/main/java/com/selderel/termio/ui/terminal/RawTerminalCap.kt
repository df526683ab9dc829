package com.selderel.termio.ui.terminal

/** One key-cap binding with optional Shift / Fn alternates. */
data class RawTerminalCap(
    val base:           RawTerminalKey,
    val shiftAlternate: RawTerminalKey? = null,
    val fnAlternate:    RawTerminalFnTarget? = null,
)
