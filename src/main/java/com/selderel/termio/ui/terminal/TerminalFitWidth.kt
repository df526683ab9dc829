package com.selderel.termio.ui.terminal

import android.graphics.Paint
import android.graphics.Typeface
import com.selderel.termio.store.LineBuffer
import com.selderel.termio.util.ControlEnvelopeStripper
import kotlin.math.max
import kotlin.math.min

/**
 * Font size for the terminal's fit-width mode.
 *
 * The fitted size is the available content width divided by the pane's column count, capped by
 * the widest existing line's measured width, clamped between a readable floor and a maximum size,
 * and never larger than the user's manual font size.
 */
object TerminalFitWidth {
    /** Floor for the fitted size. */
    const val READABLE_FLOOR = 11f

    /** Ceiling for the fitted size. */
    const val MAX_FONT_SIZE = 20f

    /** Horizontal text inset subtracted from the available width before fitting. */
    private const val TEXT_INSET_PX = 6f

    /** Margin subtracted from the available width for the widest-line cap. */
    private const val CONTENT_MEASUREMENT_SAFETY_MARGIN_PX = 4f

    /** Text size the probe paint measures at. */
    private const val MONO_PROBE_SIZE = 100f
    /**
     * Each thread gets its own probe because textSize is set on it before every measurement.
     */
    private val monoProbePaint: ThreadLocal<Paint> = ThreadLocal.withInitial {
        Paint().apply { typeface = Typeface.MONOSPACE }
    }

    /**
     * The font size the terminal should actually render at. Returns [manualFontSize] when
     * fit-width is off or there is no width. Otherwise fits to [paneCols], or to the column count
     * inferred from [lines] when [paneCols] is null or not positive, and never exceeds
     * [manualFontSize]. If no column count can be found, [manualFontSize] is returned.
     */
    fun effectiveFontSize(
        fitWidthEnabled: Boolean,
        paneCols: Int?,
        lines: List<LineBuffer.Entry>,
        availableWidthPx: Float,
        manualFontSize: Float,
        monoCharWidthPerPoint: Float = measuredMonoCharWidthPerPoint()
    ): Float {
        if (!fitWidthEnabled || availableWidthPx <= 0f) return manualFontSize
        // A non-positive pane column count falls back to content inference. A buffer with no
        // visible text keeps the manual size.
        val cols = paneCols?.takeIf { it > 0 } ?: inferPaneCols(lines) ?: return manualFontSize
        // Whole-pixel width keeps sub-pixel layout changes from altering the fitted size.
        val normalizedWidthPx = TerminalFontStability.quantizedWidth(availableWidthPx)
        val availableTextPx = normalizedWidthPx - TEXT_INSET_PX
        val fitted = fitFontSize(
            cols = cols,
            lines = lines,
            availableWidthPx = availableTextPx,
            minSize = READABLE_FLOOR,
            maxSize = MAX_FONT_SIZE,
            monoCharWidthPerPoint = monoCharWidthPerPoint
        )
        // Fit-width can only shrink text below the user's setting, never enlarge it.
        return minOf(fitted, manualFontSize)
    }

    /**
     * Fits [cols] columns to [availableWidthPx], capped by the widest line's measured width, then
     * clamps to [minSize]/[maxSize]. Returns [maxSize] when no ideal size can be computed.
     */
    fun fitFontSize(
        cols: Int,
        lines: List<LineBuffer.Entry>,
        availableWidthPx: Float,
        minSize: Float,
        maxSize: Float,
        monoCharWidthPerPoint: Float = measuredMonoCharWidthPerPoint()
    ): Float {
        // No ideal means width, columns or character width were not positive, and maxSize is
        // returned.
        val ideal = rawIdealFontSize(cols, lines, availableWidthPx, monoCharWidthPerPoint) ?: return maxSize
        return ideal.coerceIn(minSize, maxSize)
    }

    /** Widest non-empty line measured in terminal columns, or null when there is none. */
    fun inferPaneCols(lines: List<LineBuffer.Entry>): Int? {
        if (lines.isEmpty()) return null
        var maxCols = 0
        for (entry in lines) {
            val plain = plainLine(entry.text)
            // Lines that are empty after stripping add nothing, so a buffer of only control text
            // infers no columns.
            if (plain.isEmpty()) continue
            // This counts columns, not characters, so "中文ab" counts as 6.
            maxCols = max(maxCols, terminalColumnCount(plain))
        }
        return maxCols.takeIf { it > 0 }
    }

    /** Width of one monospace character per point of text size. */
    fun measuredMonoCharWidthPerPoint(): Float {
        val paint = monoProbePaint.get()
        paint.textSize = MONO_PROBE_SIZE
        // Measured at size 100 and divided back, e.g. a 60px glyph gives 0.6 per point.
        return paint.measureText("0") / MONO_PROBE_SIZE
    }

    /** Unclamped fitted size, or null when width, columns or character width are not positive. */
    internal fun rawIdealFontSize(
        cols: Int,
        lines: List<LineBuffer.Entry>,
        availableWidthPx: Float,
        monoCharWidthPerPoint: Float
    ): Float? {
        if (availableWidthPx <= 0f || cols <= 0 || monoCharWidthPerPoint <= 0f) return null
        // e.g. 600px across 80 columns at 0.6 per point gives 600 / 48 = 12.5.
        val charWidthIdeal = availableWidthPx / (monoCharWidthPerPoint * cols)
        // The measured width of the widest line also bounds the size, catching glyphs that render
        // wider than the column formula assumes.
        val measuredWidthPerPoint = widestLineWidthPerPoint(lines) ?: return charWidthIdeal
        if (measuredWidthPerPoint <= 0f) return charWidthIdeal
        val measuredTextWidth =
            (availableWidthPx - CONTENT_MEASUREMENT_SAFETY_MARGIN_PX)
                .coerceAtLeast(0f)
        val measuredIdeal = measuredTextWidth / measuredWidthPerPoint
        // Taking the smaller size satisfies both the column fit and the measured-width fit.
        return min(charWidthIdeal, measuredIdeal)
    }

    /** Widest line's measured width per point of text size, or null when no line has width. */
    private fun widestLineWidthPerPoint(lines: List<LineBuffer.Entry>): Float? {
        val paint = monoProbePaint.get()
        paint.textSize = MONO_PROBE_SIZE
        var maxWidth = 0f
        for (entry in lines) {
            val plain = plainLine(entry.text)
            if (plain.isEmpty()) continue
            val measured = paint.measureText(plain)
            if (measured > maxWidth) maxWidth = measured
        }
        // When every line is empty, only the column formula applies.
        if (maxWidth <= 0f) return null
        return maxWidth / MONO_PROBE_SIZE
    }

    private fun plainLine(raw: String): String {
        // CRLF is normalized and stray carriage returns are removed so they add no width.
        val clean = raw.replace("\r\n", "\n").replace("\r", "")
        // Control envelopes are stripped so escape sequences are not measured or counted.
        return ControlEnvelopeStripper.strip(clean, true)
    }

    /**
     * Display width in terminal columns. East Asian wide/fullwidth ranges and code points from
     * U+1F000 up occupy two columns; everything else counts as one.
     */
    internal fun terminalColumnCount(plain: String): Int {
        var columns = 0
        var index = 0
        while (index < plain.length) {
            // Walks by code point so a surrogate pair counts as one glyph.
            val codePoint = plain.codePointAt(index)
            columns += if (isWideTerminalGlyph(codePoint)) 2 else 1
            index += Character.charCount(codePoint)
        }
        return columns
    }

    /**
     * Everything from U+1F000 up, emoji included, counts as two columns.
     */
    private fun isWideTerminalGlyph(codePoint: Int): Boolean =
        codePoint in 0x1100..0x115F ||       // Hangul Jamo
        codePoint in 0x2E80..0xA4CF ||       // CJK radicals/symbols through Yi
        codePoint in 0xAC00..0xD7A3 ||       // Hangul syllables
        codePoint in 0xF900..0xFAFF ||       // CJK compatibility ideographs
        codePoint in 0xFE10..0xFE19 ||       // Vertical presentation forms
        codePoint in 0xFE30..0xFE6F ||       // CJK compatibility forms
        codePoint in 0xFF00..0xFF60 ||       // Fullwidth ASCII/forms
        codePoint in 0xFFE0..0xFFE6 ||       // Fullwidth signs
        codePoint >= 0x1F000               // U+1F000 and above

}
