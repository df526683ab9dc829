/*
 * Builds the top of the inbox column, stacked in a fixed order: title, offline banner, an optional
 * "waiting" section, segment pills and a divider. All data arrives through the constructor, so the
 * content shows only what the caller passes in. Each entry awaiting the user becomes a swipe row
 * whose dismiss and open callbacks are built per entry. Segment selection is controlled from
 * outside: the pills show the passed index and report taps through onSegmentChange.
 */
package com.selderel.termio.ui.inbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.store.AwaitingPaneEntry
import com.selderel.termio.store.PaneAwaitingStore
import com.selderel.termio.ui.banners.OfflineModeBanner
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.testTagId

private class InboxListColumnContent(
    private val isDaemonOffline: Boolean,
    private val awaitingEntries: List<AwaitingPaneEntry>,
    private val segmentLabels: List<String>,
    private val segment: Int,
    private val onSegmentChange: (Int) -> Unit,
    private val awaitingStore: PaneAwaitingStore,
    private val onOpenPane: (String) -> Unit,
    private val switchToTerminal: () -> Unit,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun ColumnScope.invoke() {
        Text(
            text = stringResource(R.string.nav_inbox),
            modifier =
                Modifier.padding(
                    start = TermioSpacing.screenGutter,
                    top = TermioSpacing.md,
                    end = TermioSpacing.screenGutter,
                    bottom = 0.dp,
                ),
            style = TermioType.headingMd.copy(color = TermioTokens.fgPrimary()),
        )
        OfflineModeBanner(isDaemonOffline, null)
        // With no awaiting entries, the whole section, heading included, is left out.
        if (awaitingEntries.isNotEmpty()) {
            Column(
                modifier = Modifier.padding(horizontal = TermioSpacing.screenGutter),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    stringResource(R.string.inbox_waiting_you),
                    style = TermioType.headingSm.copy(color = TermioTokens.fgPrimary()),
                )
                // Each row's callbacks are remembered with its entry as a key. If the list shifts,
                // a row recomputes its lambdas instead of keeping one bound to a different pane.
                awaitingEntries.forEach { e ->
                    val onDismissAwaiting: () -> Unit =
                        remember(awaitingStore, e) {
                            { awaitingStore.dismissLocally(e.paneId) }
                        }
                    val onOpenAwaitingPane: () -> Unit =
                        remember(onOpenPane, e, switchToTerminal) {
                            {
                                // The pane is opened before switching to the terminal view; both
                                // calls run on every tap.
                                onOpenPane(e.paneId)
                                switchToTerminal()
                            }
                        }
                    AwaitingSwipeRow(
                        entry = e,
                        onDismiss = onDismissAwaiting,
                        onOpen = onOpenAwaitingPane,
                    )
                }
            }
        }
        // Tapping a pill only calls onSegmentChange. The highlight moves only once the caller
        // passes a new segment in.
        InboxPillRow(
            labels = segmentLabels,
            selectedIndex = segment,
            onSelect = onSegmentChange,
            modifier =
                testTagId(
                    Modifier.padding(horizontal = TermioSpacing.screenGutter, vertical = TermioSpacing.sm),
                    "inboxSegment",
                ),
        )
        // A hairline divider, half a dp thick, in the soft border color at half opacity.
        HorizontalDivider(thickness = 0.5.dp, color = TermioTokens.borderSoft().copy(alpha = 0.5f))
    }
}
