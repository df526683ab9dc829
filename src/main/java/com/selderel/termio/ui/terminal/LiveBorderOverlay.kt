/*
 * Paints a rounded-rectangle status border inside a draw scope: a thin base ring on every call, a
 * comet of coloured slices running around the outline when the state is Live and the chase is
 * allowed, and an orange ring for Paused or Reconnecting. trimStart turns elapsed seconds into the
 * comet's starting fraction along the outline, and cometColor picks each slice's colour.
 * drawLiveBorder lays the slices end to end and hands each one to drawWrappedTrim, which cuts it
 * from the outline with PathMeasure and splits it where it crosses the outline's start. No state
 * is kept between frames; the caller supplies the elapsed time.
 */
package com.selderel.termio.ui.terminal

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * Terminal state border: a thin base ring, an optional chase-lights comet in
 * `Live`, and an orange tint ring for `Paused` / `Reconnecting`.
 */
internal object LiveBorderOverlay {

    // Chase-lights tunables.
    const val LOOP_PERIOD_SEC = 2.5
    /**
     * The ten slices share SEGMENT_LENGTH, so each covers 0.022 of the outline and gets its own
     * colour step.
     */
    const val COMET_SLICE_COUNT = 10
    /**
     * Comet length as a fraction of the outline's perimeter, not in pixels.
     */
    const val SEGMENT_LENGTH = 0.22

    // Chase-lights two-stop gradient: cyan → violet.
    private val electricCyan = Color(0xFF00EBF5)
    private val vividViolet = Color(0xFFA640F5)

    private val pausedOrange = Color(0xFFFF9900)
    private val reconnectingOrange = Color(0xFFD9731A)

    /** Trim start fraction (0..1) for the segment at [elapsedSec] into the loop. */
    fun trimStart(elapsedSec: Double, loopPeriodSec: Double = LOOP_PERIOD_SEC): Double {
        // A zero or negative period would divide by zero below, so the comet is pinned at the
        // outline start instead.
        if (loopPeriodSec <= 0.0) return 0.0
        val modulo = elapsedSec % loopPeriodSec
        // Kotlin % keeps the dividend's sign, so negative times are shifted into 0..period; e.g.
        // -1.0 with period 2.5 becomes 1.5.
        val localFraction = (if (modulo < 0) modulo + loopPeriodSec else modulo) / loopPeriodSec
        // Subtracting from 1 makes the start fall as time grows, so the comet moves against the
        // path's direction; with period 2.5, elapsed 1.0 gives fraction 0.4 and returns 0.6, and
        // the outer % 1.0 turns 1.0 at the loop start back into 0.
        return (1.0 - localFraction) % 1.0
    }

    /** `localFraction` 0..1 along the loop maps to the cyan→violet gradient. */
    fun cometColor(localFraction: Double): Color {
        // Out-of-range inputs clamp to the end colours rather than extrapolating past them.
        val f = localFraction.coerceIn(0.0, 1.0)
        return Color(
            red = lerp(electricCyan.red, vividViolet.red, f),
            green = lerp(electricCyan.green, vividViolet.green, f),
            blue = lerp(electricCyan.blue, vividViolet.blue, f),
            alpha = 1f,
        )
    }

    /**
     * Draws the base ring, the chase-lights comet (Live only) and the state tints.
     *
     * Comet slices that run past the end of the outline are split in two and
     * cut from the outline with [PathMeasure].
     */
    fun DrawScope.drawLiveBorder(
        state: TerminalBorderState,
        trimStart: Double,
        showChase: Boolean,
        animationDisabled: Boolean,
        baseBorderColor: Color,
        ) {
        // Sizes are converted to pixels on every draw, so they follow the current density.
        val cornerR = 12.dp.toPx()
        val baseWidth = 0.75.dp.toPx()
        val accentWidth = 2.25.dp.toPx()
        val accentLength = SEGMENT_LENGTH
        val baseStrokeInset = baseWidth / 2f
        // The comet outline is inset by half the base stroke so it runs along the base ring's
        // centreline.
        val outlineInset = baseStrokeInset

        val outlineLeft    = outlineInset
        val outlineTop     = outlineInset
        val outlineRight   = size.width - outlineInset
        val outlineBottom  = size.height - outlineInset
        val outline = Path().apply {
            addRoundRect(
                RoundRect(
                    left = outlineLeft,
                    top = outlineTop,
                    right = outlineRight,
                    bottom = outlineBottom,
                    cornerRadius = CornerRadius(cornerR, cornerR),
                ),
            )
        }

        // Drawn first so the comet and state rings paint over it; topLeft and size shrink by the
        // stroke width so the stroke stays inside the bounds.
        drawRoundRect(
            color = baseBorderColor,
            topLeft = Offset(baseStrokeInset, baseStrokeInset),
            size = Size(size.width - baseWidth, size.height - baseWidth),
            cornerRadius = CornerRadius(cornerR, cornerR),
            style = Stroke(width = baseWidth),
        )

        if (showChase && state == TerminalBorderState.Live && !animationDisabled) {
            for (i in 0 until COMET_SLICE_COUNT) {
                // Slices sit end to end from trimStart; e.g. trimStart 0.6 puts slice 3 at 0.666,
                // and starts past 1 are wrapped by drawWrappedTrim.
                val sliceStart = trimStart + i * (accentLength / COMET_SLICE_COUNT)
                // Each slice takes the colour at its midpoint, from 0.05 for the first to 0.95 for
                // the last, so the comet shades from cyan to violet along its length.
                drawWrappedTrim(
                    path = outline,
                    startFrac = sliceStart,
                    lengthFrac = accentLength / COMET_SLICE_COUNT,
                    color = cometColor((i + 0.5) / COMET_SLICE_COUNT).copy(alpha = 0.9f),
                    strokeWidth = accentWidth,
                )
            }
        }

        if (state == TerminalBorderState.Paused) {
            // The thicker paused ring is inset by half its own width so its stroke is not clipped
            // at the edges.
            val pausedInset = accentWidth / 2f
            drawRoundRect(
                color = pausedOrange,
                topLeft = Offset(pausedInset, pausedInset),
                size = Size(size.width - accentWidth, size.height - accentWidth),
                cornerRadius = CornerRadius(cornerR, cornerR),
                style = Stroke(width = accentWidth),
            )
        }

        if (state == TerminalBorderState.Reconnecting) {
            // Reconnecting uses a half-transparent ring twice the base width, drawn over the base
            // ring.
            val reconnectWidth = baseWidth * 2f
            val reconnectInset = reconnectWidth / 2f
            drawRoundRect(
                color = reconnectingOrange.copy(alpha = 0.55f),
                topLeft = Offset(reconnectInset, reconnectInset),
                size = Size(size.width - reconnectWidth, size.height - reconnectWidth),
                cornerRadius = CornerRadius(cornerR, cornerR),
                style = Stroke(width = reconnectWidth),
            )
        }
    }

    /**
     * Builds a new PathMeasure on each call and converts the fractions into distances along the
     * measured path.
     */
    private fun DrawScope.drawWrappedTrim(
        path: Path,
        startFrac: Double,
        lengthFrac: Double,
        color: Color,
        strokeWidth: Float,
    ) {
        val measure = PathMeasure()
        measure.setPath(path, false)
        val length = measure.length
        if (length <= 0f) return

        val modulo = startFrac % 1.0
        // Start fractions outside 0..1 wrap; e.g. 1.05 becomes 0.05 and -0.1 becomes 0.9.
        val start = (if (modulo < 0.0) modulo + 1.0 else modulo) * length.toDouble()
        val end = start + lengthFrac * length
        val style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
        // A slice that crosses the outline's end is drawn as two pieces; e.g. length 1000, start
        // 990 and end 1012 draw 990..1000 and then 0..12.
        if (end <= length) {
            val segment = Path()
            measure.getSegment(start.toFloat(), end.toFloat(), segment, true)
            drawPath(segment, color, style = style)
        } else {
            val first = Path()
            measure.getSegment(start.toFloat(), length, first, true)
            drawPath(first, color, style = style)
            val second = Path()
            measure.getSegment(0f, (end - length).toFloat(), second, true)
            drawPath(second, color, style = style)
        }
    }

    private fun lerp(a: Float, b: Float, t: Double): Float {
        // The Double product is narrowed to Float after scaling, since Color channels are Float.
        return a + ((b - a) * t).toFloat()
    }

    /**
     * Gate for the chase-lights animation; the chase is currently off in every state.
     */
    fun shouldAnimateChase(
        state: TerminalBorderState,
        animationDisabled: Boolean,
        isForeground: Boolean,
    ): Boolean {
        // Returns false whatever the arguments, so liveBorderOverlay never starts its frame loop.
        return false
    }
}
