/*
 * Draws a square glyph of a laptop-like outline with sleeping eyes and two floating Z marks, all
 * sized as fractions of the canvas's shorter side.
 */
package com.selderel.termio.ui.designsystem

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke

/** 闭眼睡觉的笔记本——扁笔记本 + 漂浮 Z。 */
@Composable
fun SleepyMacGlyph(
    color: Color,
    zColor: Color,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier) {
        // Both axes scale by the shorter side, so shapes keep their proportions and the glyph sits
        // in the top-left square of a non-square canvas; at w = 100 the stroke is 6.2 px and the
        // body spans x 14–86, y 22–62.
        val w = size.minDimension
        fun xOf(f: Float) = f * w
        fun yOf(f: Float) = f * w
        val sw = w * 0.062f
        val stroke = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // 扁笔记本
        drawRoundRect(
            color = color,
            topLeft = Offset(xOf(0.14f), yOf(0.22f)),
            size = Size(xOf(0.72f), yOf(0.40f)),
            cornerRadius = CornerRadius(xOf(0.07f)),
            style = stroke,
        )
        drawLine(color, Offset(xOf(0.50f), yOf(0.62f)), Offset(xOf(0.50f), yOf(0.70f)), sw, StrokeCap.Round)
        drawLine(color, Offset(xOf(0.36f), yOf(0.74f)), Offset(xOf(0.64f), yOf(0.74f)), sw, StrokeCap.Round)
        // 睡眼：三段向下弧
        fun eyeArc(cx: Float, cy: Float, r: Float) {
            // Angles run clockwise from the positive x axis with y pointing down, so 25° to 155°
            // traces the lower part of the circle, a downward curve.
            drawArc(
                color = color, startAngle = 25f, sweepAngle = 130f, useCenter = false,
                topLeft = Offset(xOf(cx - r), yOf(cy - r)),
                size = Size(xOf(2 * r), yOf(2 * r)),
                style = Stroke(width = sw, cap = StrokeCap.Round),
            )
        }
        eyeArc(0.365f, 0.385f, 0.055f)
        eyeArc(0.635f, 0.385f, 0.055f)
        eyeArc(0.500f, 0.475f, 0.045f)
        // 大 Z + 小 z（浮在笔记本上方）
        fun zStroke(x0: Float, y0: Float, s: Float, wd: Float) {
            // The top edge, a diagonal back to the lower-left corner, then the bottom edge form a
            // Z of side s.
            val p = Path().apply {
                moveTo(xOf(x0), yOf(y0))
                lineTo(xOf(x0 + s), yOf(y0))
                lineTo(xOf(x0), yOf(y0 + s))
                lineTo(xOf(x0 + s), yOf(y0 + s))
            }
            drawPath(p, zColor, style = Stroke(width = wd, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
        // The larger Z spans y 0.055–0.17 of w, above the body's top at 0.22; the smaller one sits
        // higher and further right, with a thinner stroke.
        zStroke(0.660f, 0.055f, 0.115f, sw * 0.85f)
        zStroke(0.830f, 0.005f, 0.070f, sw * 0.7f)
    }
}
