package com.selderel.termio.ui.panes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.item
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.selderel.termio.R
import com.selderel.termio.model.PaneEntry
import com.selderel.termio.ui.designsystem.TermioCard
import com.selderel.termio.ui.designsystem.TermioCardVariant
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.testTagId
import com.selderel.termio.util.PaneSection
import com.selderel.termio.util.PaneSectionKind

/** Grid content: each section's header and panes, then the stale and hidden pane groups. */
private fun LazyGridScope.paneGridContent(
    sections: List<PaneSection>,
    showGrouping: Boolean,
    staleCount: Int,
    showStale: Boolean,
    staleSections: List<PaneSection>,
    hiddenPanes: List<PaneEntry>,
    showHidden: Boolean,
    onPaneClick: (PaneEntry) -> Unit,
    onPaneLongClick: (PaneEntry) -> Unit,
    selectedId: String?,
    onPaneRename: (PaneEntry) -> Unit,
    onPaneHide: (PaneEntry) -> Unit,
    onAddGroupAgents: (PaneSection) -> Unit,
    onToggleStale: () -> Unit,
    onToggleHidden: () -> Unit,
    onHiddenPaneClick: (PaneEntry) -> Unit,
) {
    for (section in sections) {
        // The header count is this section's pane count, shown even when the section is empty.
        fullWidth { SectionHeader(section.title, section.panes.size) }
        items(
            section.panes,
            key = { it.paneId },
            span = { GridItemSpan(1) },
        ) { pane ->
            PaneCard(
                pane = pane,
                onClick = onPaneClick,
                onLongClick = onPaneLongClick,
                selected = pane.paneId == selectedId,
                onRename = onPaneRename,
                onHide = onPaneHide,
            )
        }
        // Crew-keyed sections get an add-agents card at their end.
        val crewKeyed = section.kind == PaneSectionKind.AGENT_GROUP ||
            (section.kind == PaneSectionKind.AGENT_TEAM && section.key.startsWith("crew:"))
        // Both conditions are needed: with grouping off, crew sections get no add-agents card.
        if (showGrouping && crewKeyed) {
            fullWidth { AddGroupAgentsCard { onAddGroupAgents(section) } }
        }
    }
    // The stale header depends on staleCount, not on staleSections, and stays visible while
    // collapsed. Its sections are only emitted when showStale is true.
    if (staleCount > 0) {
        fullWidth { staleCountHeader(staleCount, showStale, onToggleStale) }
        if (showStale) {
            for (section in staleSections) {
                fullWidth { staleSectionTitle(section) }
                // The "stale-" key prefix keeps these keys distinct from plain paneId keys used in
                // the main sections, since lazy grid keys must be unique.
                items(
                    section.panes,
                    key = { "stale-${it.paneId}" },
                    span = { GridItemSpan(1) },
                ) { pane ->
                    StalePaneCard(
                        pane = pane,
                        onClick = onPaneClick,
                        onLongClick = onPaneLongClick,
                        selected = pane.paneId == selectedId,
                        onRename = onPaneRename,
                        onHide = onPaneHide,
                    )
                }
            }
        }
    }
    // With no hidden panes, the whole group, header included, is left out.
    if (hiddenPanes.isNotEmpty()) {
        fullWidth { hiddenSectionHeader(hiddenPanes, showHidden, onToggleHidden) }
        if (showHidden) {
            // Hidden rows span two columns, unlike the single-column pane cards, and are keyed
            // with a "hidden-" prefix so their keys stay distinct from the same pane's plain
            // paneId key.
            items(
                hiddenPanes,
                key = { "hidden-${it.paneId}" },
                span = { GridItemSpan(2) },
            ) { pane -> HiddenPaneRow(pane, onPaneClick, onPaneLongClick, onHiddenPaneClick) }
        }
    }
}

/** Adds an item spanning the whole grid line. */
private fun LazyGridScope.fullWidth(content: @Composable () -> Unit) {
    // maxLineSpan covers the whole line for any column count, so headers never share a line with
    // cards.
    item(span = { GridItemSpan(maxLineSpan) }) { content() }
}

/**
 * A tappable "+ Add agents" card placed at the end of a crew section, built on the shared
 * [TermioCard] design-system primitive.
 */
@Composable
internal fun AddGroupAgentsCard(onClick: () -> Unit) {
    TermioCard(
        onClick = onClick,
        variant = TermioCardVariant.INTERACTIVE,
        modifier = Modifier.testTagId("section-add-agents"),
        contentPadding = TermioSpacing.md,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "+",
                style = TextStyle(
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    color = TermioTokens.accent,
                ),
            )
            Spacer(Modifier.width(TermioSpacing.sm))
            // merge() lets any value set in TermioType.body override this color and weight.
            Text(
                text = stringResource(R.string.panes_add_to_group),
                style = TextStyle(
                    color = TermioTokens.fgPrimary,
                    fontWeight = FontWeight.Medium,
                ).merge(TermioType.body),
            )
        }
    }
}

/**
 * Section title at the start edge, pane count in parentheses at the end edge.
 */
@Composable
internal fun SectionHeader(title: String, count: Int) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = TermioSpacing.xs,
                top = TermioSpacing.sm,
                end = TermioSpacing.xs,
                bottom = TermioSpacing.xs,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            style = TermioType.caption.copy(color = TermioTokens.fgSecondary, fontFamily = FontFamily.Monospace),
        )
        // The weighted spacer takes the leftover width, pushing the count to the end edge.
        Spacer(Modifier.weight(1f))
        Text(
            "(${stringResource(R.string.panes_count, count)})",
            style = TermioType.caption.copy(color = TermioTokens.fgMuted),
        )
    }
}
