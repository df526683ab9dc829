package com.selderel.termio.ui.projects

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DriveFileRenameOutline
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.model.CrewProjectGroup
import com.selderel.termio.store.ProjectAliasStore
import com.selderel.termio.ui.designsystem.SwipeAction
import com.selderel.termio.ui.designsystem.SwipeActionBox
import com.selderel.termio.ui.designsystem.SwipeActionRole
import com.selderel.termio.ui.designsystem.SwipeActionStrip
import com.selderel.termio.ui.designsystem.SwipeStripEdge
import com.selderel.termio.ui.designsystem.TermioCard
import com.selderel.termio.ui.designsystem.TermioCardVariant
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.designsystem.rememberSwipeActionController
import com.selderel.termio.ui.testTagId

@Composable
private fun CrewProjectCard(
    group: CrewProjectGroup,
    store: ProjectAliasStore,
    isDeleting: Boolean,
    isSelected: Boolean,
    machineLabel: String? = null,
    onTap: () -> Unit,
    onEditCrew: () -> Unit,
    onRename: () -> Unit,
    onDisband: () -> Unit,
) {
    val fgPrimary = TermioTokens.fgPrimary
    val fgMuted = TermioTokens.fgMuted
    val accent = TermioTokens.accent
    val statusErr = TermioTokens.statusErr
    val isInitializing = group.isInitializing
    // Menu visibility is remembered per card and resets when the card leaves composition.
    var menuOpen by remember { mutableStateOf(false) }
    // The same controller is passed to the box and to both strips, so they all work on one swipe
    // state.
    val swipeController = rememberSwipeActionController()
    // Swiping is disabled while the group is initializing or is a loose window. Only the swipe
    // actions are gated; the overflow menu below is always composed.
    val canSwipe = !isInitializing && !group.isLooseWindow

    SwipeActionBox(
        modifier = Modifier.fillMaxWidth(),
        enabled = canSwipe,
        controller = swipeController,
        leadingActions = {
            SwipeActionStrip(
                actions = listOf(
                    SwipeAction(
                        icon = Icons.Filled.Groups,
                        label = if (group.isAgentGroup) "Add agents" else stringResource(R.string.project_edit_team),
                        onClick = onEditCrew,
                    ),
                    SwipeAction(
                        icon = Icons.Filled.DriveFileRenameOutline,
                        label = stringResource(R.string.pane_action_rename),
                        onClick = onRename,
                    ),
                ),
                role = SwipeActionRole.NEUTRAL,
                edge = SwipeStripEdge.LEADING,
                controller = swipeController,
            )
        },
        trailingActions = {
            SwipeActionStrip(
                actions = listOf(
                    SwipeAction(
                        icon = Icons.Filled.Delete,
                        label = if (group.isAgentGroup) "Close group" else stringResource(R.string.sweep_disband),
                        onClick = onDisband,
                    ),
                ),
                role = SwipeActionRole.DESTRUCTIVE,
                edge = SwipeStripEdge.TRAILING,
                controller = swipeController,
            )
        },
    ) {
    // An initializing card is static with no click handler. All initializing cards share one test
    // tag, while others are tagged by project name, e.g. project "api" gives "crew-card-api". Two
    // groups with the same project name get the same tag.
    TermioCard(
        variant = if (isInitializing) TermioCardVariant.STATIC else TermioCardVariant.INTERACTIVE,
        onClick = if (!isInitializing) onTap else null,
        modifier = Modifier
            .fillMaxWidth()
            .testTagId(
                if (isInitializing) "crew-card-initializing"
                else "crew-card-" + group.project,
            ),
        padding = TermioSpacing.sm,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    CompositionLocalProvider(LocalTextStyle provides TermioType.body) {
                        Text(
                            text = group.project,
                            style = TermioType.body.copy(color = fgPrimary),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    CompositionLocalProvider(LocalTextStyle provides TermioType.caption) {
                        Text(
                            text = when {
                                // A missing machine label becomes an empty caption rather than
                                // dropping the Text, so the caption line is still laid out.
                                machineLabel != null -> machineLabel
                                else -> ""
                            },
                            style = TermioType.caption.copy(color = fgMuted),
                        )
                    }
                }
                // Progress shown while the group is being deleted.
                if (isDeleting) {
                    // The spinner sits beside the more button, which stays available while the
                    // group is being deleted.
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = accent,
                        strokeWidth = 2.dp,
                    )
                }
                Box {
                    IconWithTestid(
                        imageVector = Icons.Filled.MoreVert,
                        contentDescription = stringResource(id = R.string.cd_crew_card_more),
                        testid = Testids.CREW_CARD_MORE,
                        onClick = { menuOpen = true },
                        modifier = Modifier.size(32.dp),
                    )
                    // Placed in the same Box as the more button so the menu anchors to that
                    // button.
                    DropdownMenu(
                        expanded = menuOpen,
                        onDismissRequest = { menuOpen = false },
                        modifier = Modifier.testTagId(Testids.CREW_CARD_MENU),
                    ) {
                        DropdownMenuItem(
                            text = {
                                Text(
                                    if (group.isAgentGroup) "Add agents"
                                    else stringResource(id = R.string.project_edit_team),
                                    style = TermioType.body,
                                )
                            },
                            onClick = { menuOpen = false; onEditCrew() },
                            modifier = Modifier
                                .defaultMinSize(minHeight = 48.dp)
                                .testTagId(Testids.CREW_CARD_MENU_EDIT_CREW),
                        )
                        DropdownMenuItem(
                            text = {
                                Text(
                                    stringResource(id = R.string.pane_action_rename),
                                    style = TermioType.body,
                                )
                            },
                            onClick = { menuOpen = false; onRename() },
                            modifier = Modifier
                                .defaultMinSize(minHeight = 48.dp)
                                .testTagId(Testids.CREW_CARD_MENU_RENAME),
                        )
                        // Hairline divider before the destructive item.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(0.5.dp)
                                .background(TermioTokens.paneBorder),
                        )
                        // The destructive entry is last, after the divider, and its label uses the
                        // error color.
                        DropdownMenuItem(
                            text = {
                                Text(
                                    if (group.isAgentGroup) "Close group"
                                    else stringResource(id = R.string.sweep_disband),
                                    style = TermioType.body.copy(color = statusErr),
                                )
                            },
                            onClick = { menuOpen = false; onDisband() },
                            modifier = Modifier
                                .defaultMinSize(minHeight = 48.dp)
                                .testTagId(Testids.CREW_CARD_MENU_DELETE),
                        )
                    }
                }
            }
        }
    }
    }
}

// Caption legend for the project ring and agent markers.
@Composable
private fun AvatarDotLegend(modifier: Modifier = Modifier) {
    val fgMuted = TermioTokens.fgMuted
    // The two legend lines are stacked with 2dp between them.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            text = stringResource(id = R.string.project_ring_legend),
            style = TermioType.caption.copy(color = fgMuted),
        )
        Text(
            text = stringResource(id = R.string.project_agent_legend),
            style = TermioType.caption.copy(color = fgMuted),
        )
    }
}
