/*
 * Groups an icon, a title Int and its GuideItemRes entries into one section.
 */
package com.selderel.termio.ui.settings

import androidx.compose.ui.graphics.vector.ImageVector

internal data class GuideSectionRes(
    val icon: ImageVector,
    val title: Int,
    val items: List<GuideItemRes>,
)
