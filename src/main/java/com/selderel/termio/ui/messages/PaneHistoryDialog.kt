/*
 * Renders one pane's message history inside a sheet as a vertical stack: the address caption, a
 * scope note, a divider, the offline banner, an optional retry-all bar, an optional selection bar,
 * and the height-capped transcript. Selection state lives here, not with the caller. A long-click
 * in MessageTranscript starts selection with one id, later clicks toggle ids, and either
 * selection-bar button ends selection and empties the set. Copy joins the selected entries' text
 * and writes it to the clipboard. The retry callbacks go straight to the caller; only the banner's
 * retrying flag is timed locally.
 */
package com.selderel.termio.ui.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import com.selderel.termio.R
import com.selderel.termio.model.ConversationEntry
import com.selderel.termio.ui.banners.HistoryOfflineBanner
import com.selderel.termio.ui.designsystem.TermioButton
import com.selderel.termio.ui.designsystem.TermioButtonRole
import com.selderel.termio.ui.designsystem.TermioButtonSize
import com.selderel.termio.ui.designsystem.TermioSheet
import com.selderel.termio.ui.designsystem.TermioSheetSizing
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.testTagId

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shows a single pane's sent-message history in a [TermioSheet]. The [label]
 * is the sheet title and the [address] (tmux target) is displayed in the
 * header so the user knows exactly which pane this history belongs to.
 *
 * When [isDaemonOffline] is true, an offline banner is shown above the
 * entries; its retry action calls [onHistoryRetry].
 *
 * [failedCount] > 0 shows a "N failed — Retry all" bar. Tapping triggers
 * [onRetryAll].
 */
@Composable
fun PaneHistoryDialog(
    label: String,
    address: String,
    entries: List<ConversationEntry>,
    isDaemonOffline: Boolean,
    failedCount: Int,
    onRetry: (String) -> Unit,
    onRetryAll: () -> Unit,
    onHistoryRetry: () -> Unit = {},
    onDismiss: () -> Unit,
) {
    val bgSunken = TermioTokens.bgSunken
    val fgPrimary = TermioTokens.fgPrimary
    val fgSecondary = TermioTokens.fgSecondary
    val fgMuted = TermioTokens.fgMuted
    TermioSheet(
        title = label,
        true,
        onDismiss = onDismiss,
        closeTestTag = "history-close",
    ) {
        // The height cap applies to the whole stack of captions, bars and transcript; the
        // transcript Box below has its own scrollContentMax cap.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = TermioSheetSizing.longContentMax)
                .testTagId("pane-history-dialog"),
        ) {
            // Header row: pane address
            if (address.isNotEmpty()) {
                // When the address is empty, this caption is skipped entirely rather than left
                // blank. When it is present, maxLines = 1 keeps a long target on a single line.
                Text(
                    text = address,
                    maxLines = 1,
                    style = TermioType.caption.copy(
                        color = fgMuted,
                        fontFamily = FontFamily.Monospace,
                    ),
                )
            }
            // This scope note is shown whether or not an address is present.
            Text(
                text = stringResource(R.string.sweep_only_this_pane_s_messages),
                style = TermioType.caption.copy(color = fgMuted),
            )
            HorizontalDivider(color = TermioTokens.borderSoft)

            val scope = rememberCoroutineScope()
            // retryingHistory only controls how the banner shows its retrying state. It is set by
            // onBannerRetry and cleared on a timer, whatever the outcome of onHistoryRetry.
            var retryingHistory by remember { mutableStateOf(false) }
            // selecting and selectedIds are held with remember in this content, so a selection
            // does not outlive this content leaving composition. selectedIds is always replaced
            // with a new set, never mutated, so each write is a state change Compose observes.
            var selecting by remember { mutableStateOf(false) }
            var selectedIds by remember { mutableStateOf<Set<String>>(emptySet()) }
            val clipboard = LocalClipboardManager.current
            // The lambda is keyed on onHistoryRetry and scope, so a new callback from the caller
            // replaces the remembered one instead of a stale copy being invoked.
            val onBannerRetry: () -> Unit = remember(onHistoryRetry, scope) {
                {
                    retryingHistory = true
                    onHistoryRetry()
                    // Each tap launches its own reset. With taps at 0 ms and 400 ms, the first
                    // reset at about 600 ms clears the flag while the second tap's window is still
                    // open. The scope from rememberCoroutineScope is cancelled when this content
                    // leaves composition, which drops any pending reset.
                    scope.launch {
                        delay(600)
                        retryingHistory = false
                    }
                }
            }

            // Offline banner.
            HistoryOfflineBanner(
                visible = isDaemonOffline,
                retrying = retryingHistory,
                onRetry = onBannerRetry,
            )

            // Per-pane "Retry all" bar (shown only when there are failed entries).
            if (failedCount > 0) {
                // failedCount is passed in and shown as given; it is not derived from entries
                // here.
                RetryAllBar(failedCount = failedCount, onRetryAll = onRetryAll)
            }

            // Selection action bar
            if (selecting) {
                // The selection bar appears only while selecting is true. That can include a
                // moment when every id has been toggled off and the count reads 0.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(TermioTokens.bgSunken)
                        .padding(horizontal = TermioSpacing.lg, vertical = TermioSpacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
                ) {
                    // The count label formats selectedIds.size into the string resource.
                    Text(
                        text = stringResource(R.string.history_selected_count, selectedIds.size),
                        modifier = Modifier.weight(1f),
                        style = TermioType.bodySm.copy(color = fgSecondary),
                    )
                    // Clear exits selection mode and empties the set without touching the
                    // clipboard.
                    TermioButton(
                        role = TermioButtonRole.SECONDARY,
                        size = TermioButtonSize.SM,
                        onClick = {
                            selecting = false
                            selectedIds = emptySet()
                        },
                    ) {
                        Text(
                            text = stringResource(R.string.common_clear_selection),
                            style = TermioType.bodySm.copy(color = fgPrimary),
                        )
                    }
                    // Filtering entries rather than mapping selectedIds makes the output follow
                    // transcript order, not tap order. Ids no longer present in entries are
                    // dropped. For example, tapping b and then a over entries a, b, c copies
                    // "a-text\nb-text". User entries contribute their text, Frozen entries their
                    // rawSnapshot.
                    TermioButton(
                        role = TermioButtonRole.SECONDARY,
                        size = TermioButtonSize.SM,
                        onClick = {
                            val selected = entries.filter { it.id in selectedIds }
                            val text = selected.joinToString("\n") { entry ->
                                when (entry) {
                                    is ConversationEntry.User -> entry.entry.text
                                    is ConversationEntry.Frozen -> entry.entry.rawSnapshot
                                }
                            }
                            if (text.isNotEmpty()) {
                                // The clipboard is written only when the joined text is non-empty.
                                // Selection ends either way.
                                clipboard.setText(AnnotatedString(text))
                            }
                            selecting = false
                            selectedIds = emptySet()
                        },
                    ) {
                        Text(
                            text = stringResource(R.string.common_copy_selection),
                            style = TermioType.bodySm.copy(color = fgPrimary),
                        )
                    }
                }
            }

            // This Box bounds the transcript's height and paints the sunken background behind it.
            Box(
                modifier = Modifier
                    .heightIn(max = TermioSheetSizing.scrollContentMax)
                    .fillMaxWidth()
                    .background(bgSunken),
                contentAlignment = Alignment.TopStart,
            ) {
                // The selection set is passed as expandedIds, so the transcript receives the
                // current selection through that parameter. A long-click always replaces the set
                // with just that id, even while already selecting.
                MessageTranscript(
                    entries = entries,
                    onRetry = onRetry,
                    expandedIds = selectedIds,
                    onMessageLongClick = { id ->
                        selecting = true
                        selectedIds = setOf(id)
                    },
                    onMessageClick = { id ->
                        if (selecting) {
                            // A plain click toggles membership only in selection mode and does
                            // nothing otherwise here. For example, {a, b} becomes {a} after
                            // clicking b, and {a, b, c} after clicking c.
                            selectedIds = if (id in selectedIds) selectedIds - id else selectedIds + id
                        }
                    },
                )
            }
        }
    }
}

/**
 * Per-pane "N failed — Retry all" bar, shown inside [PaneHistoryDialog] when
 * the pane has any failed-send entries.
 */
@Composable
private fun RetryAllBar(failedCount: Int, onRetryAll: () -> Unit) {
    val statusErr = TermioTokens.statusErr
    val fgPrimary = TermioTokens.fgPrimary
    // The bar's background is the error color at 12% alpha, while the icon and label use it at
    // full strength.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(statusErr.copy(alpha = 0.12f))
            .padding(horizontal = TermioSpacing.lg, vertical = TermioSpacing.sm)
            .testTagId("retry-all"),
        horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // contentDescription is null, so the icon is decorative and the text beside it carries the
        // meaning for accessibility.
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = statusErr,
        )
        // weight(1f) lets the label take the remaining width, pushing the button to the row's end.
        Text(
            text = stringResource(R.string.history_retry_failed_count, failedCount),
            modifier = Modifier.weight(1f),
            style = TermioType.bodySm.copy(color = statusErr),
        )
        // onRetryAll is passed through unchanged; this bar performs no retry logic of its own.
        TermioButton(
            role = TermioButtonRole.SECONDARY,
            size = TermioButtonSize.SM,
            onClick = onRetryAll,
        ) {
            Text(
                text = stringResource(R.string.action_retry_all),
                style = TermioType.bodySm.copy(color = fgPrimary),
            )
        }
    }
}
