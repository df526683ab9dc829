/*
 * Supplies press feedback by giving each interaction source a PressScaleNode built from this
 * factory's three settings. equals and hashCode compare exactly those settings, so an equal
 * instance passed again on recomposition counts as the same indication.
 */
package com.selderel.termio.ui.designsystem

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Scale + highlight press feedback: content scales down and overlays a highlight on press.
 */
class PressScaleIndication(
    private val pressedScale: Float = 0.96f,
    private val highlightColor: Color? = null,
    private val cornerRadius: Dp = 0.dp,
) : IndicationNodeFactory {
    /**
     * Each call builds a new node bound to the given source and passes the settings along
     * unchanged.
     */
    override fun create(interactionSource: InteractionSource): DelegatableNode =
        PressScaleNode(interactionSource, pressedScale, highlightColor, cornerRadius)

    /**
     * All three fields must match, and a null highlightColor equals only another null.
     */
    override fun equals(other: Any?): Boolean =
        other is PressScaleIndication && other.pressedScale == pressedScale &&
            other.highlightColor == highlightColor &&
            other.cornerRadius == cornerRadius
    /**
     * Combines the same three fields with multiplier 31, so equal instances hash equally; a null
     * highlightColor contributes 0 through Kotlin's Any?.hashCode().
     */
    override fun hashCode(): Int =
        (pressedScale.hashCode() * 31 + highlightColor.hashCode()) * 31 + cornerRadius.hashCode()
}
