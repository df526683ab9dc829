/*
 * Renders small single-line badges for a pane row: agent kind, resolved model name and a takeover
 * marker, each emitting nothing when its input is absent. Each badge has a plain composable and a
 * RowScope overload that adds baseline alignment. The overload then forwards through a private
 * helper to the plain version, so styling and test tags live in one place. IdentityBaselineSlot
 * lets other content join the same baseline alignment through IdentityBaselineSlotMeasurePolicy.
 */
package com.selderel.termio.ui.panes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.selderel.termio.R
import com.selderel.termio.model.PaneEntry
import com.selderel.termio.model.RoutingAgentKind
import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.crews.resolveModelDisplay
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType

@Composable
fun PaneAgentKindBadge(
    kind: RoutingAgentKind?,
    modifier: Modifier = Modifier,
) {
    // A null kind draws nothing, so callers can pass the pane's kind without checking it first.
    if (kind == null) return
    // The kind's tint is dimmed to 88% opacity on dark themes and 78% on light ones, matching the
    // takeover badge.
    Text(
        kind.label,
        modifier = modifier.testTagId("pane-kind-badge-${kind.kind}"),
        color = kind.tint().copy(alpha = if (TermioTokens.isDark()) 0.88f else 0.78f),
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** Aligns the badge on the row's first baseline. */
@Composable
fun RowScope.PaneAgentKindBadge(
    kind: RoutingAgentKind?,
    modifier: Modifier = Modifier,
) {
    renderAgentKindBadge(kind, modifier.alignByBaseline())
}

/** Calls the plain overload from outside the RowScope receiver. */
@Composable
private fun renderAgentKindBadge(kind: RoutingAgentKind?, modifier: Modifier) {
    PaneAgentKindBadge(kind, modifier)
}

/**
 * CLAUDE follows the theme accent token, and every other kind has a fixed dark/light color pair.
 * Because the when is used as an expression it must cover every kind, so a new kind will not
 * compile until it gets a branch here.
 */
@Composable
fun RoutingAgentKind.tint(): Color = when (this) {
    RoutingAgentKind.CLAUDE -> TermioTokens.accent()
    RoutingAgentKind.CODEX -> if (TermioTokens.isDark()) Color(0xFF53B8A4) else Color(0xFF2E8B7A)
    RoutingAgentKind.CURSOR -> if (TermioTokens.isDark()) Color(0xFFE0A54C) else Color(0xFFB86A1E)
    RoutingAgentKind.AGY -> if (TermioTokens.isDark()) Color(0xFFE87D97) else Color(0xFFC23E5C)
    RoutingAgentKind.CODEBUDDY -> if (TermioTokens.isDark()) Color(0xFF6CC27A) else Color(0xFF2E8B3E)
    RoutingAgentKind.OPENCODE -> if (TermioTokens.isDark()) Color(0xFF7FA8E8) else Color(0xFF3E6BB8)
}

internal fun paneModelChipLabel(pane: PaneEntry): String? {
    val resolved = resolveModelDisplay(
        pane.modelLabel,
        pane.model,
        pane.modelObservation,
        pane.modelSource,
        pane.modelReason,
    )
    // The Cursor Auto case must come before the startsWith check, or "Unknown (Cursor Auto)" would
    // be hidden with the other unknowns. Traced through: "Unknown (Cursor Auto)" becomes "Cursor
    // Auto", "Unknown (x)", "No model" and "…" become null, and any other value is shown as is.
    return when {
        resolved == "Unknown (Cursor Auto)" -> "Cursor Auto"
        resolved == "No model" || resolved == "…" || resolved.startsWith("Unknown (") -> null
        else -> resolved
    }
}

@Composable
fun PaneModelBadge(
    pane: PaneEntry,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // A null label returns before Text, so no chip and no pane-model test tag exist for that pane.
    val label = paneModelChipLabel(pane) ?: return
    // Compact mode scales the caption size to 90%, so for example a 10sp caption would render at
    // 9sp.
    Text(
        label,
        modifier = modifier.testTagId("pane-model-${pane.paneId}"),
        style = TermioType.captionXs.copy(
            color = TermioTokens.fgMuted(),
            fontSize = if (compact) TermioType.captionXs.fontSize * 0.9 else TermioType.captionXs.fontSize,
            fontWeight = FontWeight.Medium,
        ),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
fun RowScope.PaneModelBadge(
    pane: PaneEntry,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    renderModelBadge(pane, modifier.alignByBaseline(), compact)
}

@Composable
private fun renderModelBadge(pane: PaneEntry, modifier: Modifier, compact: Boolean) {
    PaneModelBadge(pane, modifier, compact)
}

@Composable
fun PaneTakeoverBadge(visible: Boolean, modifier: Modifier = Modifier) {
    // An invisible badge emits nothing, so it takes no space in the row.
    if (!visible) return
    Text(
        stringResource(R.string.pane_takeover),
        modifier = modifier.testTagId("pane-takeover-badge"),
        color = TermioTokens.statusOk().copy(alpha = if (TermioTokens.isDark()) 0.88f else 0.78f),
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
fun RowScope.PaneTakeoverBadge(visible: Boolean, modifier: Modifier = Modifier) {
    renderTakeoverBadge(visible, modifier.alignByBaseline())
}

@Composable
private fun renderTakeoverBadge(visible: Boolean, modifier: Modifier) {
    PaneTakeoverBadge(visible, modifier)
}

/** Takes the full max width and reports its child's first baseline to the row. */
@Composable
fun RowScope.IdentityBaselineSlot(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The policy is a stateless singleton, so every slot shares the same instance.
    val measurePolicy = remember { IdentityBaselineSlotMeasurePolicy }
    // alignByBaseline reads the FirstBaseline that the policy reports, which lines the child up
    // with the sibling badges.
    Layout(content, modifier.alignByBaseline(), measurePolicy)
}
