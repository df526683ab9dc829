package com.selderel.termio.ui.designsystem

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Standard list-row metrics, shared by [TermioListRow] and hand-built rows.
 */
object TermioRow {
    /** 44dp, the minimum height of a tappable row. */
    val standardMinHeight: Dp = 44.dp

    /** Vertical padding of a standard row: (44 - 24) / 2. */
    val standardVerticalPadding: Dp = 10.dp

    /** Width of the leading icon slot, so row texts line up past a wider slot. */
    val leadingSlotSize: Dp = 28.dp
}
