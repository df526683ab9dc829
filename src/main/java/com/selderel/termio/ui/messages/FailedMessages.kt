/*
 * Surfaces the user messages whose send failed. failedUserEntries picks them from the transcript
 * in order, the banner shows their count and opens the sheet, and the sheet offers retry and
 * discard for each message or for all of them. Callers combine their own requested flag with the
 * failed list through shouldPresentFailedMessagesSheet. The sheet always composes as visible, so
 * it is hidden by no longer composing it. Every control here only reports message ids or intents
 * to callbacks; nothing changes the entries.
 */
package com.selderel.termio.ui.messages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import com.selderel.termio.R
import com.selderel.termio.model.ConversationEntry
import com.selderel.termio.model.UserEntry
import com.selderel.termio.model.UserEntryFailureState
import com.selderel.termio.ui.designsystem.TermioBanner
import com.selderel.termio.ui.designsystem.TermioBannerKind
import com.selderel.termio.ui.designsystem.TermioButton
import com.selderel.termio.ui.designsystem.TermioButtonRole
import com.selderel.termio.ui.designsystem.TermioButtonSize
import com.selderel.termio.ui.designsystem.TermioSheet
import com.selderel.termio.ui.designsystem.TermioSheetSizing
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.testTagId

/** The user messages whose send failed, in transcript order. */
fun failedUserEntries(entries: List<ConversationEntry>): List<UserEntry> =
    entries.mapNotNull { (it as? ConversationEntry.User)?.entry }
        .filter { it.failureState is UserEntryFailureState.SendFailed }

/**
 * The sheet shows only while it is asked for and failed messages remain, so it closes by itself
 * once the last one is retried or discarded.
 */
fun shouldPresentFailedMessagesSheet(requested: Boolean, failedEntries: List<UserEntry>): Boolean =
    requested && failedEntries.isNotEmpty()

/** "N failed" banner above the composer; its action opens the failed-messages sheet. */
@Composable
fun FailedMessagesBanner(failedCount: Int, onOpen: () -> Unit, modifier: Modifier = Modifier) {
    // The count is formatted into a resource string, and the banner's action is the only path to
    // onOpen.
    TermioBanner(
        text = stringResource(R.string.history_retry_failed_count, failedCount),
        kind = TermioBannerKind.ERROR,
        actionLabel = stringResource(R.string.action_retry),
        onAction = onOpen,
        modifier = modifier
            .padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.xs)
            .testTagId("failed-messages-banner"),
    )
}

/** Lists the failed messages of a pane with retry and discard, one by one or all at once. */
@Composable
fun FailedMessagesSheet(
    entries: List<UserEntry>,
    sendFailureCount: Int,
    onRetry: (String) -> Unit,
    onRetryAll: () -> Unit,
    onDiscard: (String) -> Unit,
    onDiscardAll: () -> Unit,
    onDismiss: () -> Unit,
) {
    // visible is fixed at true: whether the sheet shows depends only on whether the caller
    // composes it.
    TermioSheet(
        title = stringResource(R.string.sweep_failed_to_send),
        visible = true,
        onDismiss = onDismiss,
        closeTestTag = "failed-messages-close",
    ) {
        val listState = rememberLazyListState()
        // Each new failure bumps the count; the list then shows the newest failed message.
        LaunchedEffect(sendFailureCount) {
            // Keyed on sendFailureCount rather than entries.size, so a new failure scrolls to the
            // end without animation (with 3 entries, to index 2), while a retry or discard that
            // shrinks the list does not scroll.
            if (entries.isNotEmpty()) listState.scrollToItem(entries.size - 1)
        }
        // The column is capped at the long-content height, and the list below has its own smaller
        // cap so it scrolls under the header row.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = TermioSheetSizing.longContentMax)
                .testTagId("failed-messages-sheet"),
            verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
            ) {
                // The header counts the live entries, which can differ from sendFailureCount; that
                // count only drives scrolling.
                Text(
                    text = stringResource(R.string.history_retry_failed_count, entries.size),
                    modifier = Modifier.weight(1f),
                    style = TermioType.bodySm.copy(color = TermioTokens.statusErr()),
                )
                // Discard-all sits in the secondary role and retry-all in the primary role, and
                // each sends a single intent without ids.
                TermioButton(
                    role = TermioButtonRole.SECONDARY,
                    size = TermioButtonSize.SM,
                    onClick = onDiscardAll,
                    modifier = Modifier.testTagId("failed-messages-discard-all"),
                ) {
                    Text(stringResource(R.string.action_clear))
                }
                TermioButton(
                    role = TermioButtonRole.PRIMARY,
                    size = TermioButtonSize.SM,
                    onClick = onRetryAll,
                    modifier = Modifier.testTagId("failed-messages-retry-all"),
                ) {
                    Text(stringResource(R.string.action_retry_all))
                }
            }
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxWidth().heightIn(max = TermioSheetSizing.scrollContentMax),
                verticalArrangement = Arrangement.spacedBy(TermioSpacing.xs),
            ) {
                // Entries are keyed by id, so ids must be unique; LazyColumn rejects duplicate
                // keys.
                items(entries, key = { it.id }) { entry ->
                    FailedMessageRow(entry, onRetry, onDiscard)
                }
            }
        }
    }
}

@Composable
private fun FailedMessageRow(entry: UserEntry, onRetry: (String) -> Unit, onDiscard: (String) -> Unit) {
    // The reason is null for any state other than SendFailed, and a null or empty reason skips the
    // second text line.
    val reason = (entry.failureState as? UserEntryFailureState.SendFailed)?.reason
    Row(
        modifier = Modifier.fillMaxWidth().testTagId("failed-message-${entry.id}"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                text = entry.text,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = TermioType.body.copy(color = TermioTokens.fgPrimary()),
            )
            if (!reason.isNullOrEmpty()) {
                Text(
                    text = reason,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = TermioType.caption.copy(color = TermioTokens.statusErr()),
                )
            }
        }
        // Retry and discard report only the entry's id; the caller finds and changes the message.
        TermioButton(
            role = TermioButtonRole.SECONDARY,
            size = TermioButtonSize.SM,
            onClick = { onRetry(entry.id) },
        ) {
            Text(stringResource(R.string.action_retry))
        }
        // The discard control is a clickable glyph clipped to a circle before clickable, so its
        // touch ripple is round.
        Text(
            text = "✕",
            modifier = Modifier
                .clip(CircleShape)
                .clickable { onDiscard(entry.id) }
                .padding(TermioSpacing.sm),
            style = TermioType.body.copy(color = TermioTokens.fgMuted()),
        )
    }
}
