/*
 * Renders a conversation transcript: an empty state when there are no entries, otherwise a
 * LazyColumn keyed by entry id that jumps to the newest entry when the count changes while the
 * reader is near the bottom. Each row is built by MessageItemContent, which receives the shared
 * link listener, the expanded-id set and the click, long-press and retry callbacks. UserBubble
 * draws right-aligned user messages with an image grid, linkified text and one of two failure rows
 * that report the entry id through onRetry. AssistantCard filters text, hides blank results and
 * shows an elapsed-time caption from formatElapsed above ANSI-styled text.
 */
package com.selderel.termio.ui.messages

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.model.ConversationEntry
import com.selderel.termio.model.UserEntry
import com.selderel.termio.model.UserEntryFailureState
import com.selderel.termio.ui.rememberUrlLinkListener
import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.designsystem.TermioButton
import com.selderel.termio.ui.designsystem.TermioButtonRole
import com.selderel.termio.ui.designsystem.TermioButtonSize
import com.selderel.termio.ui.designsystem.TermioCard
import com.selderel.termio.ui.designsystem.TermioCardVariant
import com.selderel.termio.ui.designsystem.TermioEmpty
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioStatusDot
import com.selderel.termio.ui.designsystem.TermioStatusDotKind
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.image.AuthedImage
import com.selderel.termio.ui.theme.TerminalFg
import com.selderel.termio.util.AnsiParser
import com.selderel.termio.util.ContentFilter

/** Transcript list — LazyColumn with stable item keys. */
@Composable
fun MessageTranscript(
    entries: List<ConversationEntry>,
    onRetry: (String) -> Unit,
    modifier: Modifier = Modifier,
    expandedIds: Set<String> = emptySet(),
    onMessageClick: ((String) -> Unit)? = null,
    onMessageLongClick: ((String) -> Unit)? = null,
) {
    // With no entries the empty state is drawn and the function returns, so the list, its state
    // and the scroll effect are never set up.
    if (entries.isEmpty()) {
        TermioEmpty(
            icon = Icons.Filled.Email,
            title = stringResource(R.string.inbox_no_messages),
            description = stringResource(R.string.inbox_send_first),
            modifier = modifier,
        )
        return
    }
    // One listener is remembered here and passed to every row, so link handling is shared across
    // the whole transcript.
    val urlLinkListener = rememberUrlLinkListener()

    // pin-to-bottom
    // 最后可见项接近末尾且列表未在滚动时，新消息到来才自动滚到底部。
    val listState = rememberLazyListState()
    // True when the last visible index is at least totalItems - 2, meaning the last or
    // second-to-last item is on screen. With 10 items, a last visible index of 8 gives 8 >= 8,
    // which is true, while 7 is false. With nothing visible the index is -1, which passes only
    // when there are at most 1 item. derivedStateOf lets readers react only when the boolean
    // flips, not on every scroll frame.
    val isAtBottom = remember {
        derivedStateOf {
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            val totalItems = listState.layoutInfo.totalItemsCount
            (last?.index ?: -1) >= totalItems - 2
        }
    }
    // Keyed on entries.size, so it runs on first composition and on any change in count, but not
    // when entries change in place with the same count. The jump is skipped while a drag or fling
    // is in progress or when the reader has scrolled away from the bottom.
    LaunchedEffect(entries.size) {
        if (entries.isNotEmpty() && isAtBottom.value && !listState.isScrollInProgress) {
            listState.scrollToItem(entries.size - 1)
        }
    }

    LazyColumn(
        state = listState,
        modifier = modifier.fillMaxWidth().testTagId("message-transcript"),
        contentPadding = PaddingValues(
            horizontal = TermioSpacing.lg,
            vertical = TermioSpacing.lg,
        ),
        verticalArrangement = Arrangement.spacedBy(TermioSpacing.xl),
    ) {
        // Item keys are entry ids, which must be unique because LazyColumn rejects duplicate keys.
        // MessageItemContent returns a lambda that is invoked with this item scope and the index.
        // expandedIds is passed as selectedIds, and onMessageClick is passed as onToggleSelect.
        items(
            count = entries.size,
            key = { entries[it].id },
        ) { idx ->
            MessageItemContent(
                items = entries,
                selectedIds = expandedIds,
                onLongPress = onMessageLongClick,
                onToggleSelect = onMessageClick,
                onRetry = onRetry,
                urlLinkListener = urlLinkListener,
            )(this, idx)
        }
    }
}

@Composable
internal fun UserBubble(
    entry: UserEntry,
    onRetry: (String) -> Unit,
    linkListener: androidx.compose.ui.text.LinkInteractionListener? = null,
) {
    // Each value is non-null only when failureState is that exact type. Any other state, including
    // null, shows neither failure row.
    val fail = entry.failureState as? UserEntryFailureState.SendFailed
    val unknown = entry.failureState as? UserEntryFailureState.DeliveryUnknown

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.End,
    ) {
        // Local image bytes take precedence over remote paths, so only one grid is shown. Either
        // grid is capped at 75% of the width and aligned to the end.
        if (!entry.localImageData.isNullOrEmpty()) {
            Row(modifier = Modifier.fillMaxWidth(0.75f).align(Alignment.End)) {
                LocalImageGrid(entry.localImageData)
            }
            Spacer(Modifier.height(TermioSpacing.xs))
        } else if (!entry.imagePaths.isNullOrEmpty()) {
            Row(modifier = Modifier.fillMaxWidth(0.75f).align(Alignment.End)) {
                RemoteImageGrid(entry.imagePaths)
            }
            Spacer(Modifier.height(TermioSpacing.xs))
        }

        // With empty text the bubble is skipped, so an image-only message shows just its grid. The
        // bottom-end corner uses a spacing token as its radius, which gives that corner tighter
        // rounding than the other three.
        if (entry.text.isNotEmpty()) {
            val annotatedAuto = AnsiParser.linkify(entry.text, linkListener)
            androidx.compose.material3.Text(
                text = annotatedAuto,
                style = TermioType.body.copy(color = TermioTokens.fgInverse()),
                modifier = Modifier
                    .fillMaxWidth(0.75f)
                    .clip(
                        RoundedCornerShape(
                            topStart = TermioRadius.xl,
                            topEnd = TermioRadius.xl,
                            bottomStart = TermioRadius.xl,
                            bottomEnd = TermioSpacing.xs,
                        ),
                    )
                    .background(TermioTokens.accent())
                    .padding(
                        horizontal = TermioSpacing.lg,
                        vertical = TermioSpacing.md,
                    ),
            )
        }

        // An empty reason falls back to a fixed English string. Both failure rows call onRetry
        // with the same entry id.
        if (fail != null) {
            Spacer(Modifier.height(TermioSpacing.xs))
            FailedRetryRow(
                reason = fail.reason.ifEmpty { "Couldn't deliver" },
                onRetry = { onRetry(entry.id) },
            )
        }
        if (unknown != null) {
            Spacer(Modifier.height(TermioSpacing.xs))
            DeliveryUnknownRow(onRetry = { onRetry(entry.id) })
        }
    }
}

/**
 * Shows a warning dot, a message clipped to two ellipsized lines and a clickable text link instead
 * of a button. The test tags are fixed strings, so every such row carries the same tags.
 */
@Composable
private fun DeliveryUnknownRow(onRetry: () -> Unit) {
    androidx.compose.foundation.layout.Row(
        horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .padding(end = TermioSpacing.xs)
            .testTagId("delivery-unknown-row"),
    ) {
        TermioStatusDot(kind = TermioStatusDotKind.WARN)
        Text(
            text = stringResource(R.string.delivery_unconfirmed),
            style = TermioType.bodySm.copy(color = TermioTokens.statusWarn()),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.width(TermioSpacing.xs))
        Text(
            text = stringResource(R.string.pane_retry),
            style = TermioType.bodySm.copy(color = TermioTokens.accent()),
            modifier = Modifier
                .clickable { onRetry() }
                .padding(horizontal = TermioSpacing.xs)
                .testTagId("delivery-unknown-retry"),
        )
    }
}

/**
 * Shows an error dot, the reason clipped to two lines and a small secondary button. The button's
 * test tag comes from the identity hash of the reason string object, not from its text.
 */
@Composable
private fun FailedRetryRow(reason: String, onRetry: () -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.padding(end = TermioSpacing.xs),
    ) {
        TermioStatusDot(kind = TermioStatusDotKind.ERR)
        Text(
            text = reason,
            style = TermioType.bodySm.copy(color = TermioTokens.statusErr()),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.width(TermioSpacing.xs))
        TermioButton(
            onClick = onRetry,
            role = TermioButtonRole.SECONDARY,
            size = TermioButtonSize.SM,
            modifier = Modifier.testTagId("retry-${System.identityHashCode(reason)}"),
        ) {
            Text(stringResource(R.string.pane_retry))
        }
    }
}

/**
 * The filter result is remembered per text, so it reruns only when the text changes. A blank
 * result draws nothing, not even the elapsed caption. The card's column takes 97% of the row and
 * the weighted spacer takes what remains.
 */
@Composable
internal fun AssistantCard(
    text: String,
    elapsedSeconds: Double,
    linkListener: androidx.compose.ui.text.LinkInteractionListener? = null,
) {
    // 渲染前再过一遍 ContentFilter，过滤后为空白则不显示
    val cleaned = remember(text) { ContentFilter.filter(text) }
    if (cleaned.isBlank()) return
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
        Column(
            modifier = Modifier.fillMaxWidth(0.97f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            TermioCard(
                variant = TermioCardVariant.STATIC,
                content = {
                    Column(verticalArrangement = Arrangement.spacedBy(TermioSpacing.xs)) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(TermioSpacing.xs),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = stringResource(R.string.responded_elapsed, formatElapsed(elapsedSeconds)),
                                style = TermioType.caption.copy(color = TermioTokens.fgMuted()),
                            )
                        }
                        // Unlike the filter above, this parse is not remembered, so it runs on
                        // every recomposition of the card. Auto-linking is on and uses the
                        // caller's listener.
                        val annotated = AnsiParser.annotatedString(cleaned, 11f, verboseColor = TerminalFg, autoLink = true, linkListener = linkListener)
                        Text(
                            text = annotated,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(TermioRadius.sm))
                                .background(TermioTokens.bgTerminal())
                                .padding(TermioSpacing.sm),
                        )
                    }
                },
            )
        }
        Spacer(Modifier.weight(1f))
    }
}

/**
 * Whole seconds are truncated, not rounded. For example, 0.4 gives "<1s", 42.9 gives "42s" and
 * 125.7 gives 2 minutes and 5.7 leftover, which is "2m 5s". Negative values give "<1s". Hours are
 * never split out, so 3700 gives "61m 40s". NaN fails both checks and converts to 0, which gives
 * "0m 0s".
 */
fun formatElapsed(sec: Double): String {
    if (sec < 1) return "<1s"
    if (sec < 60) return "${sec.toInt()}s"
    val mins = (sec / 60).toInt()
    val rem = (sec % 60).toInt()
    return "${mins}m ${rem}s"
}

@Composable
private fun LocalImageGrid(data: List<ByteArray>) {
    Row(horizontalArrangement = Arrangement.spacedBy(TermioSpacing.xs)) {
        // At most nine images are taken. Decoding is remembered per array reference, so it reruns
        // only when a different array arrives. Bytes that decode to null or throw are skipped
        // without a placeholder, so fewer than nine thumbnails may appear.
        data.take(9).forEach { bytes ->
            val bitmap = remember(bytes) {
                runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }.getOrNull()
            }
            if (bitmap != null) {
                Image(
                    bitmap = bitmap,
                    contentDescription = stringResource(R.string.a11y_image),
                    modifier = Modifier
                        .size(72.dp)
                        .clip(RoundedCornerShape(TermioRadius.sm))
                        .border(0.5.dp, TermioTokens.borderSoft(), RoundedCornerShape(TermioRadius.sm)),
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
}

@Composable
private fun RemoteImageGrid(paths: List<String>) {
    Row(horizontalArrangement = Arrangement.spacedBy(TermioSpacing.xs)) {
        // At most nine paths are taken, and each one is handed to AuthedImage at the same 72dp
        // cropped size as the local grid. Unlike the local grid, no path is skipped here.
        paths.take(9).forEach { p ->
            AuthedImage(
                pathOrToken = p,
                contentDescription = stringResource(R.string.a11y_image),
                modifier = Modifier
                    .size(72.dp)
                    .clip(RoundedCornerShape(TermioRadius.sm))
                    .border(0.5.dp, TermioTokens.borderSoft(), RoundedCornerShape(TermioRadius.sm)),
            )
        }
    }
}
