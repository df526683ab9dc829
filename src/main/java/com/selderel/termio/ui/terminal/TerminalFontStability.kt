package com.selderel.termio.ui.terminal

import kotlin.math.roundToInt

object TerminalFontStability {
    private const val STEP = 4f

    /**
     * Quarter-point steps, e.g. 12.37 gives 49.48, rounds to 49, and returns 12.25.
     */
    fun rounded(value: Float): Float = (value * STEP).roundToInt() / STEP

    fun next(
        current: Float?,
        ideal: Float,
        previousIdeal: Float? = null,
        growThreshold: Float = 0.4f
    ): Float {
        val snapped = rounded(ideal)
        if (current == null) return snapped
        // Shrinking applies at once so text stops overflowing immediately.
        if (snapped <= current) return snapped

        // Grow only by at least growThreshold, or when the previous ideal rounds to the same size.
        val confirmed = previousIdeal != null && rounded(previousIdeal) == snapped
        // Hysteresis: current 12.0 with snapped 12.25 stays at 12.0 unless the previous ideal also
        // rounded to 12.25.
        val clearlyGreater = snapped - current >= growThreshold
        return if (clearlyGreater || confirmed) snapped else current
    }

    /** Truncates positive widths to whole pixels; other widths are returned unchanged. */
    fun quantizedWidth(width: Float): Float =
        if (width > 0f) width.toInt().toFloat() else width
}
