/*
 * Describes one tab by its string resource label, icon and tag.
 */
package com.selderel.termio.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class TermioTab(
    val labelRes: Int,
    val icon: ImageVector,
    val tag: String,
)
