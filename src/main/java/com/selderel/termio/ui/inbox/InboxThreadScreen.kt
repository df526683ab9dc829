/*
 * Renders one inbox thread as a scrolling list of messages, report cards, image grids and answer
 * markers, all read from an InboxStore. InboxThreadScreen collects the store's per-slug message
 * map, paging flags, live pane ids and daemon state, loads the thread once per agent slug, and
 * keeps the list scrolled to the newest item. MessageBubble sends each REPORT message to
 * ReportCard. Every other message becomes a bubble with an optional ImageGrid, a linkified body
 * and a status row. ImageGrid builds one list of lightbox items that its grid cells, the save-all
 * button and the pager all share, so each cell's index must point into that list.
 */
package com.selderel.termio.ui.inbox

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.model.InboxAnswerMarker
import com.selderel.termio.model.InboxAnswerState
import com.selderel.termio.model.InboxAttachment
import com.selderel.termio.model.InboxAttachmentKind
import com.selderel.termio.model.InboxDirection
import com.selderel.termio.model.InboxMarkerTone
import com.selderel.termio.model.InboxMessage
import com.selderel.termio.model.InboxMessageKind
import com.selderel.termio.model.InboxThread
import com.selderel.termio.store.InboxStore
import com.selderel.termio.ui.rememberUrlLinkListener
import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.designsystem.CopyButton
import com.selderel.termio.ui.designsystem.GlassBackground
import com.selderel.termio.ui.designsystem.TermioCard
import com.selderel.termio.ui.designsystem.TermioCardVariant
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.image.AuthedImage
import com.selderel.termio.ui.image.ImageLightboxPager
import com.selderel.termio.ui.image.LightboxItem
import com.selderel.termio.ui.image.LocalAttachmentModelResolver
import com.selderel.termio.ui.image.LocalAttachmentThumbnailModelResolver
import com.selderel.termio.ui.image.SaveAllButton
import com.selderel.termio.ui.image.gridAttachmentResolver
import com.selderel.termio.util.AnsiParser
import kotlinx.coroutines.launch

/**
 * Image cells are the sum of two spacing tokens; video placeholders use a fixed 96.dp instead, so
 * the two kinds can differ in size within one row.
 */
private val inboxAttachmentCellSize = TermioSpacing.huge + TermioSpacing.xxl
private val inboxAttachmentCellShape = RoundedCornerShape(TermioRadius.sm)

/**
 * All message data comes from the store's flows, keyed by thread.agentSlug, so the screen
 * recomposes whenever the store updates that thread's messages or paging state.
 */
@Composable
fun InboxThreadScreen(
    thread: InboxThread,
    store: InboxStore,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    // A slug with no entry in the map shows an empty list until loadThread fills it.
    val messages by store.messagesByThread.collectAsState()
    val hasMoreMap by store.hasMoreByThread.collectAsState()
    val threadMessages = messages[thread.agentSlug] ?: emptyList()
    // A missing entry counts as no more pages, which hides the load-earlier row.
    val hasMoreMessages = hasMoreMap[thread.agentSlug] == true
    // Whether the thread has ended, resolved from the live pane set and the daemon state.
    val livePaneIds by store.livePaneIds.collectAsState()
    val daemonLive by store.daemonLive.collectAsState()
    // Recomputed each time either flow emits, so the ended notice appears or disappears live.
    val agentEnded = InboxStore.resolvedEnded(thread, livePaneIds, daemonLive)
    var isSending by remember { mutableStateOf(false) }
    var sendFailed by remember { mutableStateOf(false) }
    // Shared by the LazyColumn and both scroll effects below.
    val listState = rememberLazyListState()

    // Load thread on first entry.
    LaunchedEffect(thread.agentSlug) { store.loadThread(thread.agentSlug) }
    // Scroll down on new message (including loading-more indicator).
    LaunchedEffect(threadMessages.lastOrNull()?.id) {
        // The load-earlier row takes index 0 when present, so the last message sits at size - 1
        // plus one; for example, 5 messages with more pages gives target index 5. The effect is
        // keyed on the last message's id, so a page that only adds messages ahead of it leaves the
        // key unchanged and does not pull the list to the bottom.
        if (threadMessages.isNotEmpty()) {
            listState.animateScrollToItem(threadMessages.size - 1 + if (hasMoreMessages) 1 else 0)
        }
    }
    // Scroll to the newest message when the keyboard opens so it stays
    // visible above it. Keyed on the IME inset's bottom.
    val imeBottom = WindowInsets.ime.getBottom(LocalDensity.current)
    // The key changes with every inset value as the keyboard moves, restarting the effect each
    // time. When the keyboard closes, imeBottom is 0 and nothing happens. This uses scrollToItem,
    // with no animation, so it keeps pace with the inset.
    LaunchedEffect(imeBottom) {
        if (imeBottom > 0 && threadMessages.isNotEmpty()) {
            listState.scrollToItem(threadMessages.size - 1 + if (hasMoreMessages) 1 else 0)
        }
    }

    GlassBackground {
    Column(
        modifier = modifier.fillMaxSize(),
    ) {
        // The notice sits outside the LazyColumn, so it never scrolls away and does not shift the
        // item indices used for scrolling.
        if (agentEnded) {
            EndedNotice()
        }

        // Message list
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(vertical = TermioSpacing.md),
            verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
        ) {
            // Load earlier indicator at top of list.
            if (hasMoreMessages) {
                // This row is what makes the scroll targets above add one when hasMoreMessages is
                // true.
                item {
                    Box(
                        modifier = Modifier.fillMaxWidth().clickable {
                            // The store pages back from the oldest loaded message; with none
                            // loaded it does nothing.
                            scope.launch { store.loadEarlier(thread.agentSlug) }
                        }.padding(vertical = TermioSpacing.md),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = stringResource(R.string.a11y_load_earlier),
                            style = TermioType.caption.copy(color = TermioTokens.accent),
                        )
                    }
                }
            }
            // Keying by message id keeps each item's remembered state, such as decoded bitmaps and
            // lightbox state, attached to its message when earlier pages are inserted above it.
            // LazyColumn requires keys to be unique, so duplicate ids in one thread are not
            // allowed.
            items(threadMessages, key = { it.id }) { msg ->
                MessageBubble(msg, thread)
            }
        }
    }
    } // GlassBackground
}

/**
 * Full-width bar shown when the thread has ended. The icon has no content description because the
 * text next to it carries the meaning, and the test tag lets UI tests find the bar.
 */
@Composable
internal fun EndedNotice() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(TermioTokens.bgBase)
            .padding(horizontal = TermioSpacing.lg, vertical = TermioSpacing.md)
            .testTagId("inbox-thread-ended-notice"),
        horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.Cancel,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = TermioTokens.fgMuted,
        )
        Text(
            text = stringResource(R.string.inbox_manager_inactive),
            style = TermioType.caption.copy(color = TermioTokens.fgMuted),
        )
    }
}

/**
 * onJumpToAnswer is passed to both the answer marker and the report card; when it is null, neither
 * is clickable. InboxThreadScreen calls this without it.
 */
@Composable
internal fun MessageBubble(
    message: InboxMessage,
    thread: InboxThread,
    onJumpToAnswer: (() -> Unit)? = null,
) {
    // Reports use their own card layout, so none of the bubble logic below applies to them.
    if (message.kind == InboxMessageKind.REPORT) {
        ReportCard(message, thread, onJumpToAnswer)
        return
    }
    val isOutgoing = message.direction == InboxDirection.OUT
    // Any of the three sources being non-empty shows the grid; ImageGrid then decides which source
    // to use.
    val hasImages = !message.imagePaths.isNullOrEmpty() ||
        !message.localImageData.isNullOrEmpty() ||
        !message.attachments.isNullOrEmpty()
    // Outgoing bubbles take the agent's color, falling back to the accent; incoming bubbles use
    // the elevated background instead.
    val bubbleColor = agentColor(thread.agentColor, TermioTokens.accent)
    val clipboard = LocalClipboardManager.current

    // A weighted spacer before the bubble pushes outgoing messages to the right; one after it
    // pushes incoming messages to the left.
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = TermioSpacing.lg)) {
        if (isOutgoing) {
            Spacer(modifier = Modifier.weight(1f))
        }
        // Caps the bubble at 280.dp; shorter content stays narrower.
        Column(
            modifier = Modifier.widthIn(max = 280.dp),
            horizontalAlignment = if (isOutgoing) Alignment.End else Alignment.Start,
        ) {
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (isOutgoing) bubbleColor else TermioTokens.bgElevated),
            ) {
                if (hasImages) {
                    ImageGrid(message.imagePaths, message.localImageData, message.attachments)
                }
                // An empty body gives an image-only bubble with no text padding.
                if (message.body.isNotEmpty()) {
                    Text(
                        text = AnsiParser.linkify(message.body, rememberUrlLinkListener()),
                        modifier = Modifier.padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.sm),
                        style = TermioType.body.copy(
                            color = if (isOutgoing) Color.White else TermioTokens.fgPrimary,
                        ),
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only the first matching branch is shown: no-reply wins over failed, which wins
                // over the timestamp. A createdAtMs of zero or less shows nothing, and toLong
                // drops any fraction of a millisecond.
                when {
                    message.isNoReplyTarget -> Text(
                        text = stringResource(R.string.inbox_sender_no_reply),
                        modifier = Modifier.padding(top = 2.dp),
                        style = TermioType.caption.copy(color = TermioTokens.statusErr),
                    )
                    message.isFailed -> Text(
                        text = stringResource(R.string.sweep_failed_to_send),
                        modifier = Modifier.padding(top = 2.dp),
                        style = TermioType.caption.copy(color = TermioTokens.statusErr),
                    )
                    message.createdAtMs > 0.0 -> Text(
                        text = relativeTime(message.createdAtMs.toLong()),
                        modifier = Modifier.padding(top = 2.dp),
                        style = TermioType.caption.copy(color = TermioTokens.fgMuted),
                    )
                }
                // The marker appears only when markerFor gives a state for this message.
                InboxAnswerMarker.markerFor(message)?.let { answerState ->
                    AnswerMarker(answerState, onJumpToAnswer)
                }
                // The button appears only when inboxMessageCopyText returns text for the body, and
                // it copies that returned text rather than the raw body.
                inboxMessageCopyText(message.body)?.let { copyText ->
                    CopyButton(
                        { clipboard.setText(AnnotatedString(copyText)) },
                        Modifier.testTagId("inbox-message-copy-button"),
                    )
                }
            }
        }
        if (!isOutgoing) {
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}

@Composable
private fun ImageGrid(
    imagePaths: List<String>?,
    localImageData: List<ByteArray>?,
    attachments: List<InboxAttachment>? = null,
) {
    // Open state and index are remembered per grid, so each message's lightbox is independent.
    var lightboxOpen by remember { mutableStateOf(false) }
    var lightboxIndex by remember { mutableStateOf(0) }
    val fullResolver = LocalAttachmentModelResolver.current
    // Grid cells load through a resolver built from the thumbnail and full resolvers, while
    // lightbox items use the full resolver directly.
    val gridResolver = gridAttachmentResolver(LocalAttachmentThumbnailModelResolver.current, fullResolver)
    // At most nine cells are shown; the lightbox gets the same items.
    val lightboxItems = remember(attachments, localImageData, imagePaths) {
        when {
            !attachments.isNullOrEmpty() -> attachments.take(9)
                .filter { it.kind == InboxAttachmentKind.IMAGE }
                .map { LightboxItem.Path(it.token, fullResolver) }
            !localImageData.isNullOrEmpty() -> localImageData.take(9).map { LightboxItem.Bytes(it) }
            else -> imagePaths?.take(9)?.map { LightboxItem.Path(it) } ?: emptyList()
        }
    }

    Column {
        Row(
            modifier = Modifier.padding(TermioSpacing.sm),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            if (!attachments.isNullOrEmpty()) {
                // Counts only image attachments, so each image cell's index is its position in
                // lightboxItems. For example, [video, image, image] gives the two images indices 0
                // and 1.
                var imageIndex = 0
                for (attachment in attachments.take(9)) {
                    when (attachment.kind) {
                        // Videos get a placeholder with no click handler and no lightbox entry.
                        InboxAttachmentKind.VIDEO -> VideoAttachmentPlaceholder(attachment)
                        InboxAttachmentKind.IMAGE -> {
                            // Captures the current value rather than the variable, so each cell
                            // keeps its own index.
                            val index = imageIndex++
                            AuthedImage(
                                attachment.token,
                                "Image",
                                Modifier.inboxAttachmentCell {
                                    lightboxIndex = index
                                    lightboxOpen = true
                                },
                                resolver = gridResolver,
                            )
                        }
                    }
                }
            } else {
                // Each byte array is decoded once per composition lifetime; a failed or null
                // decode skips that cell. The index is still the array position, so a cell opens
                // the lightbox item that came from the same bytes.
                localImageData?.take(9)?.forEachIndexed { index, bytes ->
                    val bitmap = remember(bytes) {
                        runCatching {
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
                        }.getOrNull()
                    }
                    if (bitmap != null) {
                        Image(
                            bitmap = bitmap,
                            contentDescription = stringResource(R.string.a11y_image),
                            modifier = Modifier.inboxAttachmentCell {
                                lightboxIndex = index
                                lightboxOpen = true
                            },
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
                // Paths are drawn after any local images, in the same row.
                imagePaths?.take(9)?.forEachIndexed { index, path ->
                    AuthedImage(
                        path,
                        "Image",
                        Modifier.inboxAttachmentCell {
                            lightboxIndex = index
                            lightboxOpen = true
                        },
                    )
                }
            }
        }
        // Receives the same item list the lightbox shows.
        SaveAllButton(
            lightboxItems,
            Modifier.padding(start = TermioSpacing.sm, bottom = TermioSpacing.xs),
        )
    }
    // Placed outside the Column so it can overlay the screen. Dismissing only clears the open
    // flag; the last index stays until another cell is tapped.
    ImageLightboxPager(lightboxOpen, { lightboxOpen = false }, lightboxItems, lightboxIndex)
}

/**
 * Size is applied first, then clip, then clickable, so the ripple is clipped to the rounded shape
 * and the tap area matches the cell.
 */
private fun Modifier.inboxAttachmentCell(onClick: () -> Unit): Modifier =
    size(inboxAttachmentCellSize)
        .clip(inboxAttachmentCellShape)
        .clickable(onClick = onClick)

/**
 * Fixed-size tile for a video attachment with no click action. The filename goes into the icon's
 * content description for accessibility.
 */
@Composable
private fun VideoAttachmentPlaceholder(attachment: InboxAttachment) {
    Column(
        modifier = Modifier
            .size(96.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(TermioTokens.bgTerminal)
            .testTagId("inbox-video-attachment-placeholder"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            Icons.Filled.PlayCircle,
            contentDescription = stringResource(R.string.video_attachment_unavailable, attachment.filename),
            modifier = Modifier.size(28.dp),
            tint = Color.White.copy(alpha = 0.85f),
        )
        // Long filenames are cut to one line so the tile keeps its height.
        Text(
            text = attachment.filename,
            modifier = Modifier.padding(horizontal = 4.dp),
            style = TermioType.caption.copy(color = Color.White.copy(alpha = 0.7f)),
            maxLines = 1,
        )
    }
}

@Composable
private fun AnswerMarker(state: InboxAnswerState, onClick: (() -> Unit)?) {
    // Covers all three tones, so adding a new tone means adding a color here.
    val color = when (InboxAnswerMarker.tone(state)) {
        InboxMarkerTone.ERROR -> TermioTokens.statusErr
        InboxMarkerTone.ATTENTION -> TermioTokens.statusWarn
        InboxMarkerTone.MUTED -> TermioTokens.fgMuted
    }
    Text(
        text = " \u00b7 " + stringResource(answerMarkerLabel(state)),
        modifier = Modifier
            .padding(top = TermioSpacing.xs / 2)
            .testTagId("inbox-answer-marker")
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        style = TermioType.caption.copy(color = color),
        softWrap = false,
        maxLines = 1,
    )
}

/**
 * Maps each answer state to its label. PENDING and WORKING share one label, and because the when
 * has to cover every state, a new state needs a label here.
 */
private fun answerMarkerLabel(state: InboxAnswerState): Int = when (state) {
    InboxAnswerState.PENDING, InboxAnswerState.WORKING -> R.string.inbox_answer_working
    InboxAnswerState.ANSWERED -> R.string.inbox_answer_answered
    InboxAnswerState.WAITING_ON_YOU -> R.string.inbox_answer_waiting_on_you
    InboxAnswerState.NO_ANSWER -> R.string.inbox_answer_no_answer
    InboxAnswerState.NOT_DELIVERED -> R.string.inbox_answer_not_delivered
    InboxAnswerState.SEEN -> R.string.inbox_answer_seen
    InboxAnswerState.DECLINED -> R.string.inbox_answer_declined
    InboxAnswerState.FAILED -> R.string.inbox_answer_failed
}

/**
 * Structured card for REPORT messages. When onJumpToAnswer is set, the whole card is clickable.
 */
@Composable
private fun ReportCard(
    message: InboxMessage,
    thread: InboxThread,
    onJumpToAnswer: (() -> Unit)? = null,
) {
    val accentColor = agentColor(thread.agentColor, TermioTokens.accent)
    // Created once and shared by every linkified text in the card.
    val linkListener = rememberUrlLinkListener()
    TermioCard(
        variant = TermioCardVariant.STATIC,
        modifier = Modifier
            .padding(horizontal = TermioSpacing.lg)
            .then(
                if (onJumpToAnswer != null) {
                    Modifier.clickable(onClick = onJumpToAnswer).testTagId("inbox-answer-card-jump")
                } else {
                    Modifier
                }
            ),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm)) {
            message.title?.let { title ->
                Text(
                    text = title,
                    style = TermioType.headingSm.copy(color = TermioTokens.fgPrimary),
                )
            }
            val payload = message.payload
            // A payload gives the structured layout; without one, the plain body is shown instead.
            if (payload != null) {
                payload.summary?.let { summary ->
                    Text(
                        text = AnsiParser.linkify(summary, linkListener),
                        style = TermioType.body.copy(color = TermioTokens.fgPrimary),
                    )
                }
                val sections = payload.sections
                if (sections != null) {
                    // Sections render in list order. Heading and content are each optional, and
                    // headings use the agent's color.
                    for (section in sections) {
                        section.heading?.let { heading ->
                            Text(
                                text = heading,
                                style = TermioType.headingSm.copy(color = accentColor),
                            )
                        }
                        section.content?.let { content ->
                            Text(
                                text = AnsiParser.linkify(content, linkListener),
                                style = TermioType.bodySm.copy(color = TermioTokens.fgSecondary),
                            )
                        }
                    }
                }
                payload.footnote?.let { footnote ->
                    Text(
                        text = AnsiParser.linkify(footnote, linkListener),
                        style = TermioType.caption.copy(color = TermioTokens.fgMuted),
                    )
                }
            } else {
                // Fallback when there is no payload. Unlike the bubble, it draws the body even if
                // it is empty.
                Text(
                    text = AnsiParser.linkify(message.body, linkListener),
                    style = TermioType.body.copy(color = TermioTokens.fgPrimary),
                )
            }
        }
    }
}
