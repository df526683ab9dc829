package com.selderel.termio.ui.designsystem

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.ui.graphics.vector.ImageVector

/** Glyphs the design system names, so screens share one look for the same affordance. */
object TermioIcons {
    /** Trailing chevron of a row that opens a sub-page. */
    val ChevronRight: ImageVector get() = Icons.Filled.ChevronRight
}
