package com.selderel.termio.ui.crews

/**
 * Stable test-tag identifiers for sections of the CreateCrew sheet, so UI tests
 * can target them without depending on visible copy. Tests pin on these values.
 */
object CreateCrewTestTags {
    /** SPAWN-mode "Select panes" button. */
    const val SELECT_PANES_BTN: String = "create-crew-select-panes-button"

    /** SPAWN-mode Spawn button. */
    const val SPAWN_BTN: String = "create-crew-spawn-btn"

    /** PLAIN_TERMINAL-mode Spawn button (footer). */
    const val PLAIN_TERMINAL_BTN: String = "create-crew-plain-terminal-btn"

    /** PLAIN_TERMINAL-mode optional label field. */
    const val PLAIN_TERMINAL_LABEL_FIELD: String = "create-crew-plain-terminal-label-field"
}
