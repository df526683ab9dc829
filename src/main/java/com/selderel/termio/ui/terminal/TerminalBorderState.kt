package com.selderel.termio.ui.terminal

/**
 * The four steady-state terminal border states.
 */
enum class TerminalBorderState {
    /**
     * Declaration order sets ordinal and compareTo; reordering changes both.
     */
    Live,
    Paused,
    Reconnecting,
    Offline,
}
