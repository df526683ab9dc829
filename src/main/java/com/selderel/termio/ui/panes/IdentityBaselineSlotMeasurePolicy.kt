/*
 * Measures the single child with its minimum width relaxed to zero, then takes the full incoming
 * maximum width and the child's height, placing the child at the top-start corner and reporting
 * its first baseline so a parent row can align on it.
 */
package com.selderel.termio.ui.panes

import androidx.compose.ui.layout.AlignmentLine
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

internal object IdentityBaselineSlotMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val placeable = measurables.first().measure(constraints.copy(minWidth = 0))
        // A child without a first baseline reports 0, so the row aligns the slot by its top edge
        // instead.
        val baseline = placeable[FirstBaseline].let { if (it == AlignmentLine.Unspecified) 0 else it }
        return layout(
            width = constraints.maxWidth,
            height = placeable.height,
            alignmentLines = mapOf(FirstBaseline to baseline),
        ) {
            placeable.placeRelative(0, 0)
        }
    }
}
