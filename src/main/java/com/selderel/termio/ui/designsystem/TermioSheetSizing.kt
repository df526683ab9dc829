package com.selderel.termio.ui.designsystem

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 底部 Sheet 高度梯度。
 *
 * - [scrollContentMax]：带 verticalScroll 的 Sheet 中间段上限（420dp）。
 * - [longContentMax]：长列表内容上限（500dp），略大。
 */
object TermioSheetSizing {
    val scrollContentMax: Dp = 420.dp
    /**
     * Kept above scrollContentMax, giving long lists 80dp more room.
     */
    val longContentMax: Dp = 500.dp
}
