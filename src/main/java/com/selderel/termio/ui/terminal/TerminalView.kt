/*
 * Renders a SnapshotStore pane as a lazily listed, ANSI-styled list of lines with a footer,
 * collecting the store's line, footer and state flows. The font size goes through two steps: a fit
 * size from the measured width and the pane's columns, then a stabilised size loaded from and
 * saved to a per-pane store keyed by paneId. Two effects keyed on the list state and the follow
 * flag drive scrolling: one watches scroll gestures, the other reacts to growing line counts.
 * Every row gets the shared parse cache and link listener.
 */
package com.selderel.termio.ui.terminal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selderel.termio.R
import com.selderel.termio.store.SnapshotStore
import com.selderel.termio.ui.rememberUrlLinkListener
import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.theme.TerminalBg
import com.selderel.termio.ui.theme.TerminalFg
import com.selderel.termio.ui.theme.TerminalFgDim
import com.selderel.termio.util.TerminalFonts
import kotlin.jvm.internal.Ref

/**
 * Snapshot terminal: the pane's lines from [store] with ANSI colours and clickable links, and the
 * status footer below them. Without [wrapLines] the font shrinks to fit the pane's columns
 * (never above [fontSize]); the fitted size is kept per pane so it does not flicker. With
 * [autoScroll] the list follows new output until the user scrolls away from the bottom.
 */
@Composable
fun TerminalView(
    store: SnapshotStore,
    title: String,
    modifier: Modifier = Modifier,
    fontSize: Float = 13f,
    showCursor: Boolean = true,
    wrapLines: Boolean = false,
    autoScroll: Boolean = true,
    backgroundColor: Color? = null,
) {
    val lines by store.lines.collectAsState()
    val footer by store.statusFooter.collectAsState()
    val state by store.state.collectAsState()
    val listState = rememberLazyListState()
    // Remembered per store and autoScroll, so opening another pane or toggling auto-scroll resets
    // following to the autoScroll value.
    val followTail = remember(store, autoScroll) { mutableStateOf(autoScroll) }
    val linkListener = rememberUrlLinkListener()
    // Entries last as long as this store; a new store starts with an empty map that maps a Long to
    // a string, a font size and a built AnnotatedString.
    val parseCache = remember(store) { HashMap<Long, Triple<String, Float, AnnotatedString>>() }
    // Stays zero until the first onSizeChanged reports the box width in pixels; every width change
    // recomputes the fit size.
    var widthPx by remember { mutableFloatStateOf(0f) }

    // Fitting is requested only when lines do not wrap, the first argument being !wrapLines; it is
    // recomputed whenever the lines, pane columns, width, wrap mode or base size change.
    val idealFontSize = remember(lines, state.paneCols, widthPx, wrapLines, fontSize) {
        TerminalFitWidth.effectiveFontSize(!wrapLines, state.paneCols, lines, widthPx, fontSize)
    }
    // Runs once per pane and ideal size. It reads the stable size and previous ideal saved last
    // time, derives the next size from them, and writes back both that size and this ideal for the
    // next run on the same pane.
    val renderFontSize = remember(store.paneId, idealFontSize) {
        val slot = TerminalFontStabilityStore.load(store.paneId)
        val next = TerminalFontStability.next(slot?.stable, idealFontSize, slot?.previousIdeal)
        TerminalFontStabilityStore.save(store.paneId, next, idealFontSize)
        next
    }
    val lineStyle = TextStyle(
        color = TerminalFg,
        fontFamily = TerminalFonts.Mono,
        fontSize = renderFontSize.sp,
    )

    // Scrolling away from the bottom stops following; a scroll that ends near the bottom resumes.
    LaunchedEffect(listState, followTail) {
        // Each launch of the effect gives ScrollingCollector a fresh mutable boolean holder.
        snapshotFlow { listState.isScrollInProgress }
            .collect(ScrollingCollector(Ref.BooleanRef(), listState, followTail))
    }
    // Both effects restart when the list state or the follow-flag object changes; the follow flag
    // is replaced with a new store or a new autoScroll value.
    LaunchedEffect(listState, followTail) {
        PositiveFilterFlow(snapshotFlow { lines.size }).collect(FollowTailScroller(listState, followTail))
    }

    Box(
        modifier = modifier
            .background(backgroundColor ?: TerminalBg)
            .onSizeChanged { widthPx = it.width.toFloat() }
            .semantics { contentDescription = title }
            .testTagId("terminal-view"),
    ) {
        // The spinner and the error text appear only while there are no lines; the Column below is
        // still composed and drawn over them.
        if (lines.isEmpty() && state.isLoading) {
            CircularProgressIndicator(Modifier.align(Alignment.Center))
        } else if (lines.isEmpty() && state.loadError) {
            Text(
                text = stringResource(R.string.term_real_terminal_connection),
                modifier = Modifier.align(Alignment.Center).padding(16.dp),
                style = lineStyle.copy(color = TerminalFgDim),
            )
        }
        Column(Modifier.fillMaxSize()) {
            // weight(1f) gives the list all the height left after the footer lines, so the footer
            // stays pinned at the bottom.
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 3.dp),
            ) {
                items(
                    count = lines.size,
                    key = ItemKeyFunction({ it.id }, lines),
                    contentType = ItemContentTypeFunction({ null }, lines),
                ) { index ->
                    with(LineItemContent(lines, lineStyle, renderFontSize, parseCache, linkListener)) {
                        invoke(index)
                    }
                }
                // The snapshot carries no cursor position; a live pane shows a cursor block after
                // the last line.
                if (showCursor && state.isLive) {
                    item(key = "cursor") { Text("\u2588", style = lineStyle.copy(color = TerminalFgDim)) }
                }
            }
            footer.forEach { line ->
                Text(
                    text = line,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 3.dp),
                    style = lineStyle.copy(color = TerminalFgDim),
                    maxLines = 1,
                )
            }
        }
    }
}
