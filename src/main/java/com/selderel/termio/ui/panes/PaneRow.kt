/*
 * Renders one tappable pane entry as a horizontal row with a status badge, a column holding the
 * title line and an optional topic preview, and a muted trailing label. The row reports taps
 * through onTap. It shows a sunken background while pressed instead of a ripple. When no label is
 * supplied, the title falls back to pane.cleanLabel(40). Takeover, agent-kind and model badges
 * follow the title only when the pane's fields call for them.
 */
package com.selderel.termio.ui.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import com.selderel.termio.model.PaneEntry
import com.selderel.termio.model.PaneStatus
import com.selderel.termio.model.cleanLabel
import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.util.paneIdWithCoord

/**
 * Callers pass the trailing text themselves, for example paneRowTrailing(pane), and set
 * monospaceTrailing to draw it in a fixed-width font.
 */
@Composable
fun PaneRow(
    pane: PaneEntry,
    status: PaneStatus,
    label: String?,
    trailingLabel: String,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
    monospaceTrailing: Boolean = false,
) {
    // Press feedback: bgSunken background while pressed (no ripple indication).
    val source = remember { MutableInteractionSource() }
    // The same source is passed to clickable below, so pressed is true only while this row is held
    // down, and each change recomposes the background.
    val pressed by source.collectIsPressedAsState()
    // The background comes before padding, so the pressed colour fills the whole row including its
    // padding. The test tag embeds paneId so each row can be found on its own.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .background(if (pressed) TermioTokens.bgSunken else Color.Transparent)
            .clickable(
                interactionSource = source,
                indication = null,
                onClick = onTap,
            )
            .padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.sm)
            .testTagId("pane-row-${pane.paneId}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PaneStatusBadge(status = status)
        Spacer(Modifier.width(TermioSpacing.sm))
        // Weight 1f gives this column all the width left after the badge and trailing label, which
        // keeps the trailing label pinned to the end.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weighted title shrinks first, so the badges after it keep their width while
                // the title is cut to one line.
                Text(
                    text = label ?: pane.cleanLabel(40),
                    modifier = Modifier.weight(1f).alignByBaseline(),
                    maxLines = 1,
                    style = TermioType.headingSm.copy(color = TermioTokens.fgPrimary),
                )
                if (pane.isTakeoverParked) {
                    Spacer(Modifier.width(TermioSpacing.xs))
                    PaneTakeoverBadge(visible = true)
                }
                // agent 种类 badge；displayAgentKind 为 null 时不显示。
                pane.displayAgentKind
                    ?.let { kind ->
                        Spacer(Modifier.width(TermioSpacing.xs))
                        PaneAgentKindBadge(kind = kind)
                    }
                // 模型 chip；paneModelChipLabel 为 null 时不显示。
                paneModelChipLabel(pane)?.let { label ->
                    Spacer(Modifier.width(TermioSpacing.xs))
                    // The chip label only decides whether the badge appears; the badge itself
                    // receives the whole pane.
                    PaneModelBadge(pane = pane)
                }
            }
            // An empty preview adds no second line, so the row keeps its single-line height of at
            // least 48dp.
            if (pane.topicPreview.isNotEmpty()) {
                Text(
                    text = pane.topicPreview,
                    maxLines = 1,
                    style = TermioType.bodySm.copy(color = TermioTokens.fgSecondary),
                )
            }
        }
        Spacer(Modifier.width(TermioSpacing.sm))
        // Without a weight, this label is measured at its natural width.
        Text(
            text = trailingLabel,
            style = TermioType.bodySm.copy(
                color = TermioTokens.fgMuted,
                fontFamily = if (monospaceTrailing) FontFamily.Monospace else null,
            ),
        )
    }
}

/**
 * Trailing label for a PaneEntry: its pane id together with its coordinate.
 */
fun paneRowTrailing(pane: PaneEntry): String = paneIdWithCoord(pane)
