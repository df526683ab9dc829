/*
 * Shows a warning banner for each pane that waits for the user, except the pane currently open.
 * Each banner's action hands that pane's id to onOpenPane. Banner text is the caller's label for
 * the pane followed by a shared "needs you" string. The composable returns early when nothing is
 * left, so it takes up no space.
 */
package com.selderel.termio.ui.approval

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.selderel.termio.R
import com.selderel.termio.store.AwaitingPaneEntry
import com.selderel.termio.ui.designsystem.TermioBanner
import com.selderel.termio.ui.designsystem.TermioBannerKind
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.testTagId

/**
 * One banner per pane that waits for the user, apart from the pane already open; its action opens
 * that pane. With no such pane nothing is shown.
 */
@Composable
fun AwaitingPanesBanner(
    entries: List<AwaitingPaneEntry>,
    paneLabel: (String) -> String,
    selectedPaneId: String?,
    onOpenPane: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A null selectedPaneId matches no entry, so every entry stays. For example, entries A and B
    // with B selected leave only A.
    val others = entries.filter { it.paneId != selectedPaneId }
    // The early return happens before the Column is emitted, so the padding and test tag are
    // absent when no other pane waits.
    if (others.isEmpty()) return
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.xs)
            .testTagId("awaiting-panes-banner"),
        verticalArrangement = Arrangement.spacedBy(TermioSpacing.xs),
    ) {
        // Banners follow the order of entries, and an entry that repeats a paneId gets its own
        // banner.
        for (entry in others) {
            TermioBanner(
                text = paneLabel(entry.paneId) + " \u00b7 " + stringResource(R.string.sweep_needs_you),
                kind = TermioBannerKind.WARN,
                icon = Icons.Filled.NotificationsActive,
                actionLabel = stringResource(R.string.approval_reply),
                onAction = { onOpenPane(entry.paneId) },
            )
        }
    }
}
