package com.selderel.termio.ui.panes

/**
 * Pane-picker main region has exactly 5 mutually exclusive presentations.
 */
internal enum class PanePickerContentState {
    /**
     * Declaration order isn't precedence; resolvePanePickerContentState decides.
     */
    ERROR,
    OFFLINE,
    LOADING,
    EMPTY_CREATE,
    GRID,
}
