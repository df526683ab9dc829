package com.selderel.termio.ui.crews

/**
 * Shared fixed-width column budget for the rows of the Crew Address scope of
 * the CreateCrew sheet.
 */
object CrewAddressColumns {
    /** Total character budget for one row inside the Crew Address scope. */
    const val DEFAULT_BUDGET_CHARS: Int = 40

    /** Reserved width for the pane-id column. */
    const val PANE_COL: Int = 5

    /** Reserved width for the leading `coord:value` slot. */
    const val COORD_IDEAL: Int = 12

    /** Smallest width for the coord slot. */
    const val COORD_MIN: Int = 8

    /** Reserved width for the trailing `model` slot. */
    const val MODEL_RESERVE: Int = 19

    /** Separator between the prefix summary and the trailing model name. */
    const val SEPARATOR: String = " · "
}
