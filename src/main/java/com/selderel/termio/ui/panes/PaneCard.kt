/*
 * Draws one pane as a tappable card with a fixed height: a header row, a one-line label and an
 * optional row of badges. PaneCard reads the theme colours and keeps two pieces of state, the
 * shared press interaction and whether the menu is open, and hands them down to private slot
 * functions. A SubcomposeLayout lays out the header in steps because the id column's width depends
 * on the measured widths of the status, role, check and menu slots. Each user action goes out
 * through the PaneCardActions callbacks: a tap on the card calls onConnect, and the overflow menu
 * items call the other callbacks.
 */
package com.selderel.termio.ui.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.model.CrewPaneRole
import com.selderel.termio.model.PaneEntry
import com.selderel.termio.model.PaneStatus
import com.selderel.termio.model.cleanLabel
import com.selderel.termio.ui.designsystem.PressScaleIndication
import com.selderel.termio.ui.designsystem.TermioMenu
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.designsystem.glassSurface
import com.selderel.termio.ui.testTagId
import com.selderel.termio.util.paneIdWithCoord

/** Upper bound for the pane id column in the card's header row. */
val PaneIdCoordColumnWidth = 108.dp

/**
 * Pane card.
 * Layout:
 *   Header row: status, pane id, role, check, overflow menu
 *   Body:  pane label (or cleaned pane label fallback)
 *   Chip row: solo / takeover / agent kind / model badges
 */
@Composable
fun PaneCard(
    pane: PaneEntry,
    status: PaneStatus,
    label: String?,
    selected: Boolean,
    actions: PaneCardActions,
    role: CrewPaneRole = CrewPaneRole.UNASSIGNED,
    modifier: Modifier = Modifier,
) {
    // A null label falls back to the pane's own cleaned label; a non-null label is used as given,
    // even when it is empty.
    val displayLabel = label ?: pane.cleanLabel(90)
    val shape = RoundedCornerShape(TermioRadius.md)

    // The colours are read once here, so the draw lambda and the measure lambda below capture
    // plain Color values.
    val fgPrimary = TermioTokens.fgPrimary()
    val fgMuted = TermioTokens.fgMuted()
    val bgSunken = TermioTokens.bgSunken()
    val bgElevated = TermioTokens.bgElevated()
    val borderSoft = TermioTokens.borderSoft()
    val statusOk = TermioTokens.statusOk()
    val statusErr = TermioTokens.statusErr()
    val accent = TermioTokens.accent()

    val borderTint = when {
        selected -> statusOk
        else -> borderSoft
    }
    val borderWidth: Dp = if (selected) 2.dp else 0.5.dp
    // The clickable on the inner Box and the indication on the outer Box share one interaction
    // source, so a single press drives the card's scale effect and, through `pressed`, the sunken
    // background.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val pressIndication = remember { PressScaleIndication(0.96f) }
    // The menu's open state lives here and is passed into overflowMenu as a value plus a setter,
    // so overflowMenu itself keeps no state.
    val menuExpanded = remember { mutableStateOf(false) }

    // The indication sits on the outer Box, so the press effect covers the whole clipped card,
    // border included.
    Box(modifier = modifier.fillMaxWidth().indication(interaction, pressIndication)) {
        // The clip comes first, so the backgrounds, the left bar and the border are all cut to the
        // rounded shape; the clickable sets indication to null so no second press effect is drawn.
        Box(
            modifier = Modifier
                .clip(shape)
                .then(
                    if (pressed) Modifier.background(bgSunken)
                    else Modifier.glassSurface(bgElevated)
                )
                .then(
                    if (selected) Modifier
                        .background(statusOk.copy(alpha = 0.08f))
                        .connectedLeftEdge(statusOk)
                    else Modifier
                )
                .drawBehind {
                    // The stroke is centred on the card's bounds and the clip removes its outer
                    // half, so about half of borderWidth shows, roughly 1dp when the card is
                    // selected.
                    drawRoundRect(
                        color = borderTint,
                        cornerRadius = CornerRadius(TermioRadius.md.toPx()),
                        style = Stroke(width = borderWidth.toPx()),
                    )
                }
                .clickable(interactionSource = interaction, indication = null, onClick = actions.onConnect)
                .height(67.dp)
                .testTagId("pane-card-${pane.paneId}"),
        ) {
            Column(
                modifier = Modifier
                    .padding(horizontal = TermioSpacing.sm, vertical = TermioSpacing.xs)
                    .fillMaxWidth(),
            ) {
                // The header is measured by hand: the fixed slots are measured first, and the id
                // text then gets only the width they leave over.
                SubcomposeLayout(modifier = Modifier.fillMaxWidth()) { constraints ->
                    val childConstraints = Constraints(
                        maxWidth = constraints.maxWidth,
                        maxHeight = constraints.maxHeight,
                    )
                    // Gaps in the row: sm between the status and the id, and xs before the role,
                    // before the check and before the menu.
                    val sm = TermioSpacing.sm.roundToPx()
                    val xs = TermioSpacing.xs.roundToPx()
                    val statusPlaceable = subcompose("status") {
                        statusContent(status)
                    }.first().measure(childConstraints)
                    // The role and check slots are composed only when they are needed; when null
                    // they add 0 to the widths and heights below.
                    val rolePlaceable = if (role != CrewPaneRole.UNASSIGNED) {
                        subcompose("role") { roleContent(role, pane, accent) }.first().measure(childConstraints)
                    } else {
                        null
                    }
                    val checkPlaceable = if (selected) {
                        subcompose("check") { checkContent(pane, statusOk) }.first().measure(childConstraints)
                    } else {
                        null
                    }
                    val menuPlaceable = subcompose("menu") {
                        overflowMenu(
                            paneId = pane.paneId,
                            expanded = menuExpanded.value,
                            onMenu = { menuExpanded.value = it },
                            actions = actions,
                            statusErr = statusErr,
                            tint = fgMuted,
                        )
                    }.first().measure(childConstraints)
                    // Each optional slot takes its own width plus its xs gap, or nothing when it
                    // is absent.
                    val roleW = rolePlaceable?.width?.plus(xs) ?: 0
                    val checkW = checkPlaceable?.width?.plus(xs) ?: 0
                    // Id column takes what is left of the row, capped at PaneIdCoordColumnWidth.
                    val remaining = (
                        constraints.maxWidth -
                            statusPlaceable.width -
                            sm -
                            roleW -
                            checkW -
                            xs -
                            menuPlaceable.width
                        )
                        .coerceAtMost(PaneIdCoordColumnWidth.roundToPx())
                        .coerceAtLeast(0)
                    // Example in pixels: maxWidth 300, status 20, sm 8, role 40 (44 with its gap),
                    // no check, xs 4, menu 18 gives 300-20-8-44-0-4-18 = 206. That is kept if
                    // PaneIdCoordColumnWidth rounds to 216, and a negative result becomes 0.
                    val idPlaceable = subcompose("id") { idContent(pane, fgMuted) }
                        .first()
                        .measure(Constraints(maxWidth = remaining, maxHeight = constraints.maxHeight))

                    // The row is as tall as its tallest slot, and every other slot is centred
                    // against that height.
                    val rowHeight = maxOf(
                        statusPlaceable.height,
                        idPlaceable.height,
                        rolePlaceable?.height ?: 0,
                        checkPlaceable?.height ?: 0,
                        menuPlaceable.height,
                    )

                    layout(constraints.maxWidth, rowHeight) {
                        // Integer centring: with a row height of 20 and a placeable height of 14,
                        // the offset is 3.
                        fun yFor(placeable: Placeable): Int = (rowHeight - placeable.height) / 2

                        statusPlaceable.place(0, yFor(statusPlaceable))

                        val idX = statusPlaceable.width + sm
                        idPlaceable.place(idX, yFor(idPlaceable))

                        // The role starts after the full reserved id width rather than after the
                        // measured id text, so its position does not depend on how long the id is.
                        val roleX = idX + remaining + xs
                        rolePlaceable?.place(roleX, yFor(rolePlaceable))

                        // The menu is pinned to the right edge, and the check is placed just left
                        // of it with an xs gap, inside the space that checkW reserved.
                        val menuX = constraints.maxWidth - menuPlaceable.width
                        menuPlaceable.place(menuX, yFor(menuPlaceable))

                        checkPlaceable?.place(menuX - (checkPlaceable.width + xs), yFor(checkPlaceable))
                    }
                }

                Spacer(modifier = Modifier.height(TermioSpacing.xs))

                // The label is a single line that ends in an ellipsis, tinted statusOk while the
                // card is selected.
                Text(
                    text = displayLabel,
                    modifier = Modifier.fillMaxWidth(),
                    style = TermioType.caption.copy(
                        color = if (selected) statusOk else fgPrimary,
                        fontWeight = FontWeight.Normal,
                    ),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )

                // chipRow returns before adding its spacer when there is no badge, so a card
                // without badges has no gap below the label.
                chipRow(pane)
            }
        }
    }
}


/**
 * Every menu item first closes the menu through onMenu(false) and then calls its action;
 * dismissing the menu from outside also closes it through onMenu(false).
 */
@Composable
private fun overflowMenu(
    paneId: String,
    expanded: Boolean,
    onMenu: (Boolean) -> Unit,
    actions: PaneCardActions,
    statusErr: androidx.compose.ui.graphics.Color,
    tint: androidx.compose.ui.graphics.Color,
) {
    Box {
        // The icon has its own interaction source with indication set to null, so tapping it shows
        // no visual feedback of its own.
        val src = remember { MutableInteractionSource() }
        Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = stringResource(R.string.pane_actions),
            modifier = Modifier
                .size(18.dp)
                .clickable(interactionSource = src, indication = null, onClick = { onMenu(true) })
                .testTagId("pane-overflow-$paneId"),
            tint = tint,
        )
        TermioMenu(expanded = expanded, onDismiss = { onMenu(false) }) {
            DropdownMenuItem(
                text = { renameItemContent() },
                onClick = { onMenu(false); actions.onRename() },
            )
            DropdownMenuItem(
                text = { hideItemContent() },
                onClick = { onMenu(false); actions.onHide() },
            )
            DropdownMenuItem(
                text = { spawnItemContent() },
                onClick = { onMenu(false); actions.onSpawnAgent() },
            )
            DropdownMenuItem(
                text = { killItemContent(statusErr) },
                onClick = { onMenu(false); actions.onKill() },
            )
        }
    }
}

@Composable
private fun chipRow(entry: PaneEntry) {
    // Only the solo, takeover, agent-kind and model checks decide whether the row is drawn; if all
    // of them are false, nothing is emitted.
    val agentKind = entry.displayAgentKind
    val hasModel = paneModelChipLabel(entry) != null
    val hasSoloBadge = SoloPanePolicy.showsBadge(entry)
    val hasRow = hasSoloBadge || entry.isTakeoverParked || agentKind != null || hasModel
    if (!hasRow) return

    Spacer(Modifier.height(TermioSpacing.xs))
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // hasContent makes sure a spacer goes only between two badges, never before the first one.
        // With only an agent kind and a model, exactly one spacer is emitted.
        var hasContent = false
        if (hasSoloBadge) {
            Text(
                text = androidx.compose.ui.res.stringResource(R.string.pane_solo),
                modifier = Modifier.alignByBaseline().testTagId("pane-solo-badge-${entry.paneId}"),
                style = TermioType.caption.copy(color = TermioTokens.fgMuted()),
                maxLines = 1,
            )
            hasContent = true
        }
        if (entry.isTakeoverParked) {
            if (hasContent) Spacer(Modifier.width(TermioSpacing.xs))
            PaneTakeoverBadge(true)
            hasContent = true
        }
        if (agentKind != null) {
            if (hasContent) Spacer(Modifier.width(TermioSpacing.xs))
            PaneAgentKindBadge(agentKind)
            hasContent = true
        }
        if (hasModel) {
            if (hasContent) Spacer(Modifier.width(TermioSpacing.xs))
            // weight(1f, false) lets the model badge take the leftover width at most without being
            // forced to fill it, so it is the badge that gives way when the row is narrow.
            PaneModelBadge(entry, Modifier.weight(1f, false), true)
        }
    }
}

/** Connected 4dp accent bar pinned to left edge. */
private fun Modifier.connectedLeftEdge(color: androidx.compose.ui.graphics.Color): Modifier =
    this.drawWithContent {
        // The content is drawn first, so the 4dp bar, which runs the card's full height at x=0, is
        // painted over the backgrounds, the border and the children.
        drawContent()
        drawRect(color = color, size = androidx.compose.ui.geometry.Size(4.dp.toPx(), this.size.height))
    }

// Header-row slots of the card, subcomposed by PaneCard.

@Composable
private fun statusContent(status: PaneStatus) {
    // PaneCard measures only the first measurable from each slot by calling first(), so each
    // header slot is meant to emit one root layout.
    PaneStatusBadge(status)
}

@Composable
private fun roleContent(role: CrewPaneRole, pane: PaneEntry, accent: androidx.compose.ui.graphics.Color) {
    // MANAGER shows the manager string and any other role shows the worker string; UNASSIGNED
    // never gets here, because PaneCard does not compose this slot for it.
    Text(
        text = stringResource(if (role == CrewPaneRole.MANAGER) R.string.crew_role_manager else R.string.crew_role_worker),
        modifier = Modifier.testTagId("pane-role-${pane.paneId}"),
        style = TermioType.caption.copy(color = accent),
        maxLines = 1,
    )
}

@Composable
private fun checkContent(pane: PaneEntry, statusOk: androidx.compose.ui.graphics.Color) {
    Icon(
        imageVector = Icons.Filled.Check,
        contentDescription = stringResource(R.string.pane_selected),
        modifier = Modifier.size(14.dp).testTagId("pane-check-${pane.paneId}"),
        tint = statusOk,
    )
}

@Composable
private fun idContent(pane: PaneEntry, fgMuted: androidx.compose.ui.graphics.Color) {
    // The id text is monospace, one line with an ellipsis, and is cut to whatever width
    // `remaining` allowed, down to zero.
    Text(
        text = paneIdWithCoord(pane),
        style = TermioType.caption.copy(color = fgMuted, fontFamily = FontFamily.Monospace),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

// Overflow menu item labels.

@Composable
private fun renameItemContent() {
    Text(stringResource(R.string.pane_action_rename))
}

@Composable
private fun hideItemContent() {
    Text("Hide")
}

@Composable
private fun spawnItemContent() {
    Text("Spawn agent")
}

@Composable
private fun killItemContent(statusErr: androidx.compose.ui.graphics.Color) {
    // The kill item's label is tinted statusErr, unlike the other three items.
    Text("Kill", color = statusErr)
}
