package com.selderel.termio.ui.designsystem

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring

/**
 * 弹簧动画语义。
 */
object TermioSpring {
    /**
     * 高阻尼快回弹。
     * dampingRatio 0.85（不完全阻尼 → 微过冲）/ stiffness 380。
     */
    fun <T> snap(): SpringSpec<T> = spring(
        dampingRatio = 0.85f,
        stiffness = 380f,
    )

    /**
     * Sheet 拖拽 / 展开。
     * dampingRatio 0.85 / stiffness 250。
     */
    fun <T> sheet(): SpringSpec<T> = spring(
        dampingRatio = 0.85f,
        stiffness = 250f,
    )

    /**
     * 弹跳吸附。
     * dampingRatio 0.7 / stiffness 150。
     */
    fun <T> bounce(): SpringSpec<T> = spring(
        dampingRatio = 0.7f,
        stiffness = 150f,
    )
}
