package com.selderel.termio.ui.designsystem

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Termio 间距体系。
 */
object TermioSpacing {
    /** 4dp */
    val xs: Dp = 4.dp

    /** 8dp */
    val sm: Dp = 8.dp

    /** 12dp */
    val md: Dp = 12.dp

    /** 16dp */
    val lg: Dp = 16.dp

    /** 24dp */
    val xl: Dp = 24.dp

    /** 32dp */
    val xxl: Dp = 32.dp

    /** 48dp */
    val xxxl: Dp = 48.dp

    /** 64dp */
    val huge: Dp = 64.dp

    // ─────────── 排版语义常量 ───────────

    /**
     * 屏缘水平安全边距（6dp，等于 [sm] 的 3/4）。
     */
    val screenGutter: Dp = 6.dp

    /** 列表项间距（行间 / 卡片间），等于 [sm]。 */
    val listGap: Dp = sm

    /** 淡色分隔线左侧 inset。 */
    val insetRule: Dp = 2.dp
}
