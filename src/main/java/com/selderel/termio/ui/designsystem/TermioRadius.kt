package com.selderel.termio.ui.designsystem

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Termio corner radii.
 */
object TermioRadius {
    /** 8dp: rows, fields, banners, small buttons. */
    val sm: Dp = 8.dp

    /** 12dp: cards and grouped rows. */
    val md: Dp = 12.dp

    /** 16dp: alerts and dialogs. */
    val lg: Dp = 16.dp

    /** 20dp: sheet tops, pills and large panels. */
    val xl: Dp = 20.dp
}
