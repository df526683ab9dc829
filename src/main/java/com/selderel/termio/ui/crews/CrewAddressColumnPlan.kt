package com.selderel.termio.ui.crews

/**
 * Column widths (in characters) for one row of the Crew Address layout:
 * pane-id column, coord column and trailing model column.
 */
data class CrewAddressColumnPlan(
    val paneCol: Int,
    val coordCol: Int,
    val modelCol: Int,
)
