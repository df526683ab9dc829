/*
 * Splits the text at every escape-sequence match. The plain text between matches is appended under
 * a span built from the current SGR state, and matches that are SGR commands then update that
 * state. All spans sit inside an outer monospace span of the given size. URL links are added
 * afterwards over the built plain text; because escapes are removed and not replaced, link offsets
 * match the visible characters. linkify runs only the URL step, on text taken as is.
 */
package com.selderel.termio.util

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp

/**
 * Turns terminal text with ANSI SGR sequences (ESC [ … m) into an [AnnotatedString]: colours
 * (16, 256 and 24-bit), bold, dim, italic, underline and their resets. Other escape sequences are
 * dropped. URLs can be made clickable.
 */
object AnsiParser {
    /**
     * Matches three forms: CSI sequences with their parameters in group 1 and final byte in group
     * 2; OSC strings ended by BEL, by ESC backslash, or left open up to the next ESC or the end;
     * and two-character escapes whose second character is in @–Z or \–_.
     */
    private val escapeRegex = Regex("\u001B(?:\\[([0-9;:?]*)([@-~])|\\][^\u0007\u001B]*(?:\u0007|\u001B\\\\)?|[@-Z\\\\-_])")
    private val urlRegex = Regex("https?://[^\\s<>\"'`]+")
    /**
     * These characters are trimmed from the end of a URL match, so a link that ends a sentence or
     * sits inside a bracket does not take the punctuation.
     */
    private const val URL_TRAILING_PUNCTUATION = ".,;:!?)]}"

    private val basicColors = listOf(
        Color(0xFF000000), Color(0xFFCD3131), Color(0xFF0DBC79), Color(0xFFE5E510),
        Color(0xFF2472C8), Color(0xFFBC3FBC), Color(0xFF11A8CD), Color(0xFFE5E5E5),
        Color(0xFF666666), Color(0xFFF14C4C), Color(0xFF23D18B), Color(0xFFF5F543),
        Color(0xFF3B8EEA), Color(0xFFD670D6), Color(0xFF29B8DB), Color(0xFFFFFFFF),
    )

    /**
     * Style state carried from one segment to the next within a single call; each call makes a
     * fresh instance, so styles never carry over between strings.
     */
    private class Sgr {
        var fg: Color? = null
        var bg: Color? = null
        var bold = false
        var dim = false
        var italic = false
        var underline = false

        fun reset() {
            fg = null; bg = null; bold = false; dim = false; italic = false; underline = false
        }
    }

    fun annotatedString(
        text: String,
        fontSize: Float,
        verboseColor: Color,
        autoLink: Boolean = false,
        linkListener: LinkInteractionListener? = null,
    ): AnnotatedString = buildAnnotatedString {
        val sgr = Sgr()
        var index = 0
        pushStyle(SpanStyle(fontSize = fontSize.sp, fontFamily = FontFamily.Monospace))
        for (match in escapeRegex.findAll(text)) {
            // Appends the text from the end of the previous match up to the start of this one.
            appendStyled(text.substring(index, match.range.first), sgr, verboseColor)
            // Only CSI sequences ending in 'm' change the style; every other sequence is dropped.
            if (match.groupValues[2] == "m") applySgr(match.groupValues[1], sgr)
            index = match.range.last + 1
        }
        appendStyled(text.substring(index), sgr, verboseColor)
        pop()
        if (autoLink) addUrlLinks(toAnnotatedString().text, linkListener)
    }

    fun linkify(text: String, linkListener: LinkInteractionListener? = null): AnnotatedString = buildAnnotatedString {
        append(text)
        addUrlLinks(text, linkListener)
    }

    /**
     * Dim multiplies the colour's alpha by 0.6, so an opaque colour drawn dim gets alpha 0.6. Null
     * weight, style and decoration leave the outer span's values in place.
     */
    private fun AnnotatedString.Builder.appendStyled(segment: String, sgr: Sgr, defaultColor: Color) {
        if (segment.isEmpty()) return
        val base = sgr.fg ?: defaultColor
        val style = SpanStyle(
            color = if (sgr.dim) base.copy(alpha = base.alpha * 0.6f) else base,
            background = sgr.bg ?: Color.Unspecified,
            fontWeight = if (sgr.bold) FontWeight.Bold else null,
            fontStyle = if (sgr.italic) FontStyle.Italic else null,
            textDecoration = if (sgr.underline) TextDecoration.Underline else null,
        )
        pushStyle(style)
        append(segment)
        pop()
    }

    private fun AnnotatedString.Builder.addUrlLinks(plain: String, linkListener: LinkInteractionListener?) {
        for (match in urlRegex.findAll(plain)) {
            val url = match.value.trimEnd { it in URL_TRAILING_PUNCTUATION }
            if (url.length <= "https://".length) continue
            val start = match.range.first
            addLink(LinkAnnotation.Url(url, linkInteractionListener = linkListener), start, start + url.length)
        }
    }

    private fun applySgr(params: String, sgr: Sgr) {
        // "ESC[m" is the same as "ESC[0m".
        val codes = if (params.isEmpty()) listOf(0) else params.split(';', ':').map { it.toIntOrNull() ?: 0 }
        var i = 0
        while (i < codes.size) {
            when (val code = codes[i]) {
                0 -> sgr.reset()
                1 -> sgr.bold = true
                2 -> sgr.dim = true
                3 -> sgr.italic = true
                4 -> sgr.underline = true
                22 -> { sgr.bold = false; sgr.dim = false }
                23 -> sgr.italic = false
                24 -> sgr.underline = false
                in 30..37 -> sgr.fg = basicColors[code - 30]
                39 -> sgr.fg = null
                in 40..47 -> sgr.bg = basicColors[code - 40]
                49 -> sgr.bg = null
                in 90..97 -> sgr.fg = basicColors[code - 90 + 8]
                in 100..107 -> sgr.bg = basicColors[code - 100 + 8]
                // i is advanced past the sub-parameters that extendedColor used. For codes
                // 38;2;1;2;3 it returns the colour (1,2,3) and 4 used, so i goes from 0 to 5 and
                // the 2 and 1 are never read as dim or bold.
                38, 48 -> {
                    val (color, used) = extendedColor(codes, i + 1)
                    if (code == 38) sgr.fg = color else sgr.bg = color
                    i += used
                }
            }
            i++
        }
    }

    // Reads "5;n" (256 colours) or "2;r;g;b" (24-bit) starting at [start]; returns the colour and
    // how many codes it used.
    private fun extendedColor(codes: List<Int>, start: Int): Pair<Color?, Int> = when (codes.getOrNull(start)) {
        5 -> {
            val n = codes.getOrNull(start + 1)
            (n?.takeIf { it in 0..255 }?.let { color256(it) }) to 2
        }
        2 -> {
            val r = codes.getOrNull(start + 1)
            val g = codes.getOrNull(start + 2)
            val b = codes.getOrNull(start + 3)
            (if (r != null && g != null && b != null) Color(r.coerceIn(0, 255), g.coerceIn(0, 255), b.coerceIn(0, 255)) else null) to 4
        }
        else -> null to 0
    }

    /**
     * Indexes 16–231 form a 6×6×6 cube; for 196, i = 180 gives levels 5, 0, 0, which is (255, 0,
     * 0). Indexes 232–255 are greys from 8 to 8 + 23 × 10 = 238.
     */
    private fun color256(n: Int): Color = when {
        n < 16 -> basicColors[n]
        n < 232 -> {
            val levels = intArrayOf(0, 95, 135, 175, 215, 255)
            val i = n - 16
            Color(levels[i / 36], levels[(i / 6) % 6], levels[i % 6])
        }
        else -> {
            val gray = 8 + (n - 232) * 10
            Color(gray, gray, gray)
        }
    }
}
