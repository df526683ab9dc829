package com.selderel.termio.ui.designsystem

import androidx.compose.ui.unit.dp

/**
 * Sizes run smallest to largest. md equals TermioGlass.floatingDiscIconSize.
 */
object TermioIcon {
    val sm = 12.dp
    val md = 16.dp
    val lg = 20.dp
    // Large hero glyph size.
    val xl = 48.dp
}
