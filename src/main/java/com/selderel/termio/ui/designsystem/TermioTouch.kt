/*
 * Holds minTarget, a shared 48dp minimum touch target size.
 */
package com.selderel.termio.ui.designsystem

import androidx.compose.ui.unit.dp

object TermioTouch {
    val minTarget = 48.dp
}
