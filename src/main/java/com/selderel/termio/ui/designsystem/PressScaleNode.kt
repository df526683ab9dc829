/*
 * Scales the node's drawn content down while its interaction source reports any press, and can
 * fade a rounded tint over it. onAttach collects interactions in the node's coroutine scope and
 * keeps the set of outstanding presses. On every interaction it launches animations of the two
 * Animatable fields toward the pressed or released target. draw reads their current values each
 * frame. Layout is never touched: only the canvas is transformed, inside a save/restore pair.
 */
package com.selderel.termio.ui.designsystem

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.launch

/**
 * 按压缩放节点：
 * 从 InteractionSource 监听 Press/Release/Cancel 决定按下态；
 * 按下阶段对内容整体 scale(pressedScale,90ms)，有 highlightColor 时绘制层叠一层 alpha≈0.10 的高亮，松手 spring(0.72/380)。
 * 仅绘制时整体缩放 canvas，不参与 measure/layout。协程运行在节点的 coroutineScope 中。
 */
internal class PressScaleNode(
    private val interactionSource: InteractionSource,
    private val pressedScale: Float,
    private val highlightColor: Color?,
    private val cornerRadius: Dp,
) : Modifier.Node(), DrawModifierNode {

    /** 整体缩放比。 */
    private val scaleAnim = Animatable(1f)

    /** 高亮层强度 0->1。 */
    private val highlightAnim = Animatable(0f)

    /**
     * Starting a new animateTo on the same Animatable stops the one still running, so a quick
     * release during the 90 ms press tween turns straight into the spring back.
     */
    override fun onAttach() {
        coroutineScope.launch {
            // Each Press object is tracked on its own, so with several pointers the content stays
            // pressed until the last one is released or cancelled; a Release or Cancel for an
            // unknown press removes nothing.
            val presses = mutableListOf<PressInteraction.Press>()
            interactionSource.interactions.collect { interaction ->
                when (interaction) {
                    is PressInteraction.Press -> presses.add(interaction)
                    is PressInteraction.Release -> presses.remove(interaction.press)
                    is PressInteraction.Cancel -> presses.remove(interaction.press)
                }
                // Other interaction types also reach this point and relaunch the animations toward
                // the unchanged target.
                val pressed = presses.isNotEmpty()
                launch {
                    if (!pressed) {
                        // 松手/取消：spring(0.72, 380) 弹回原尺寸。
                        scaleAnim.animateTo(
                            targetValue = 1f,
                            animationSpec = spring(
                                dampingRatio = 0.72f,
                                stiffness = 380f,
                            ),
                        )
                    } else {
                        // 即时按下：快速缩放。
                        scaleAnim.animateTo(
                            targetValue = pressedScale,
                            animationSpec = tween(durationMillis = PressDuration, easing = LinearOutSlowInEasing),
                        )
                    }
                }
                if (highlightColor != null) {
                    launch {
                        highlightAnim.animateTo(if (pressed) 1f else 0f, tween(PressDuration, easing = LinearOutSlowInEasing))
                    }
                }
            }
        }
    }

    override fun ContentDrawScope.draw() {
        val scale = scaleAnim.value
        val highlight = highlightAnim.value
        val center = center
        val originalSize = drawContext.size
        drawContext.canvas.save()
        try {
            // 以中心为锚点整体缩放内容（不改 layout）。save/restore 隔离变换，绝不泄漏给后续节点。
            drawContext.transform.scale(scale, scale, center)
            drawContent()
            val color = highlightColor
            // The tint covers the node's full size but is drawn inside the scaled transform, so it
            // shrinks with the content; its alpha peaks at 0.10, e.g. highlight 0.5 gives 0.05.
            if (color != null && highlight > 0f) {
                val cr = cornerRadius.toPx()
                drawRoundRect(
                    color = color,
                    cornerRadius = CornerRadius(cr, cr),
                    alpha = 0.10f * highlight,
                )
            }
        } finally {
            drawContext.canvas.restore()
            // Puts back the draw size read before drawing, so drawing after this node sees the
            // same size as before.
            drawContext.size = originalSize
        }
    }
}

// 按下阶段时长（毫秒）。
private const val PressDuration = 90
