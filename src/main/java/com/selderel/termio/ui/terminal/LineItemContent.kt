/*
 * Renders one row of a lazy terminal list from the entry at the given index. Empty entries draw a
 * single space. Other text becomes an AnnotatedString built by AnsiParser from the current font
 * size, the terminal foreground colour and the link listener. Parsed results go into parseCache by
 * entry id, together with the text and size they came from, so a row that leaves and re-enters
 * composition can reuse them.
 */
package com.selderel.termio.ui.terminal

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import com.selderel.termio.store.LineBuffer
import com.selderel.termio.ui.theme.TerminalFg
import com.selderel.termio.util.AnsiParser

/** Composable lazy item content for one terminal line. */
internal class LineItemContent(
    private val items: List<LineBuffer.Entry>,
    private val lineTextStyle: TextStyle,
    private val fontSize: Float,
    private val parseCache: MutableMap<Long, Triple<String, Float, AnnotatedString>>,
    private val linkListener: LinkInteractionListener,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val entry = items[index]
        // Empty text skips parsing and caching and draws one space in the line style.
        if (entry.text.isEmpty()) {
            Text(" ", style = lineTextStyle)
        } else {
            // The remember keys are id, text and font size, so a change to any of them reruns the
            // block; the map lookup serves rows composed afresh after scrolling away.
            val annotated = remember(entry.id, entry.text, fontSize) {
                // Reuse the parsed line when its text and font size are unchanged
                val cached = parseCache[entry.id]
                if (cached != null && cached.first == entry.text && cached.second == fontSize) {
                    cached.third
                } else {
                    val parsed = AnsiParser.annotatedString(
                        entry.text,
                        fontSize,
                        TerminalFg,
                        true,
                        linkListener,
                    )
                    // This overwrites any older entry for the id, keeping one parse per id;
                    // nothing here removes entries.
                    parseCache[entry.id] = Triple(entry.text, fontSize, parsed)
                    parsed
                }
            }
            Text(
                annotated,
                modifier = Modifier.fillMaxWidth(),
                style = lineTextStyle,
                overflow = TextOverflow.Clip,
                softWrap = true,
            )
        }
    }
}
