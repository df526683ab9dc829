package com.selderel.termio.ui.panes

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTouch
import com.selderel.termio.ui.testTagId

// Header action button that draws its glyph on a 24-unit grid canvas.
@Composable
private fun PaneHeaderAction(
    glyph: PaneHeaderGlyph,
    contentDescription: String,
    color: Color,
    boxTestTag: String,
    iconTestTag: String,
    onClick: () -> Unit,
) {
    // The clickable area is the minimum touch target, larger than the drawn glyph.
    Box(
        modifier = Modifier
            .size(TermioTouch.minTarget)
            .clickable(onClick = onClick)
            .testTagId(boxTestTag),
        contentAlignment = Alignment.Center,
    ) {
        // Only ADD is drawn centred; EDIT and DONE are shifted right by TermioSpacing.sm inside
        // the touch box.
        Canvas(
            modifier = Modifier
                .then(if (glyph == PaneHeaderGlyph.ADD) Modifier else Modifier.offset(x = TermioSpacing.sm))
                .size(TermioSpacing.xl)
                .semantics { this.contentDescription = contentDescription }
                .testTagId(iconTestTag),
        ) {
            // Glyph coordinates are on a 24x24 grid scaled by width alone, so this assumes a
            // square canvas, which the size modifier gives. A 48px canvas gives unit = 2px.
            val unit = size.width / 24f
            // Stroke is two grid units, so it scales with the canvas (4px when unit is 2px).
            val stroke = unit * 2f
            when (glyph) {
                PaneHeaderGlyph.EDIT -> {
                    // Closed outline with the tip at (5, 19); round joins soften the corners.
                    drawPath(
                        path = Path().apply {
                            moveTo(5f * unit, 19f * unit)
                            lineTo(6f * unit, 14f * unit)
                            lineTo(15f * unit, 5f * unit)
                            lineTo(19f * unit, 9f * unit)
                            lineTo(10f * unit, 18f * unit)
                            close()
                        },
                        color = color,
                        style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round),
                    )
                    // This line runs parallel to the outline edge from (15, 5) to (19, 9), two
                    // units inside it.
                    drawLine(
                        color = color,
                        start = scaledOffset(unit, 13f, 7f),
                        end = scaledOffset(unit, 17f, 11f),
                        strokeWidth = stroke,
                        cap = StrokeCap.Round,
                    )
                }

                PaneHeaderGlyph.ADD -> {
                    // The two strokes cross at grid centre (12, 12), each reaching 7 units out.
                    drawLine(
                        color = color,
                        start = scaledOffset(unit, 5f, 12f),
                        end = scaledOffset(unit, 19f, 12f),
                        strokeWidth = stroke,
                        cap = StrokeCap.Round,
                    )
                    drawLine(
                        color = color,
                        start = scaledOffset(unit, 12f, 5f),
                        end = scaledOffset(unit, 12f, 19f),
                        strokeWidth = stroke,
                        cap = StrokeCap.Round,
                    )
                }

                PaneHeaderGlyph.DONE -> {
                    drawLine(
                        color = color,
                        start = scaledOffset(unit, 5f, 12f),
                        end = scaledOffset(unit, 10f, 17f),
                        strokeWidth = stroke,
                        cap = StrokeCap.Round,
                    )
                    // Starts where the first stroke ended at (10, 17), so the round caps join the
                    // check mark's corner.
                    drawLine(
                        color = color,
                        start = scaledOffset(unit, 10f, 17f),
                        end = scaledOffset(unit, 19f, 7f),
                        strokeWidth = stroke,
                        cap = StrokeCap.Round,
                    )
                }
            }
        }
    }
}

/**
 * Maps grid coordinates to pixels, e.g. (12, 5) at unit 2 gives (24, 10).
 */
private fun scaledOffset(unit: Float, x: Float, y: Float): Offset = Offset(x * unit, y * unit)
