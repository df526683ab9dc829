package com.selderel.termio.ui.projects

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.model.CrewProjectGroup
import com.selderel.termio.model.SessionsGrouping
import com.selderel.termio.model.WindowNameRule
import com.selderel.termio.model.isAgentPane
import com.selderel.termio.store.PaneAwaitingStore
import com.selderel.termio.store.ProjectAliasStore
import com.selderel.termio.store.ProjectOrderStore
import com.selderel.termio.store.SessionsStore
import com.selderel.termio.ui.banners.OfflineModeBanner
import com.selderel.termio.ui.banners.ReconnectingBanner
import com.selderel.termio.ui.banners.shouldShowReconnectingBanner
import com.selderel.termio.ui.crews.CrewAwaitingJoin
import com.selderel.termio.ui.designsystem.TermioAlert
import com.selderel.termio.ui.designsystem.TermioEmpty
import com.selderel.termio.ui.designsystem.TermioSheet
import com.selderel.termio.ui.designsystem.TermioSnackbarHost
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTabPage
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.designsystem.rememberTermioHaptics
import com.selderel.termio.ui.designsystem.rememberTermioSnackbarState
import com.selderel.termio.ui.testTagId
import kotlinx.coroutines.launch

// Agents tab list: connection banners, the crew summary line, the reorderable crew
// list, and the disband / rename / error / dots-legend dialogs.
@Composable
private fun ProjectsList(
    store: SessionsStore,
    paneAwaitingStore: PaneAwaitingStore,
    aliasStore: ProjectAliasStore,
    orderStore: ProjectOrderStore,
    onCreate: (Boolean) -> Unit,
    onOpenDetail: (project: String, crewId: String?) -> Unit,
    onEditCrew: (project: String) -> Unit,
    isDaemonOffline: Boolean = false,
    isActiveDaemonConfirmedOnline: Boolean = false,
    machineLabelFor: (CrewProjectGroup) -> String = { it.project },
    modifier: Modifier = Modifier,
    showResolved: Boolean = true,
    listState: LazyListState,
) {
    // Coroutines launched for disband and rename are tied to this composition and are cancelled
    // when it leaves.
    val scope = rememberCoroutineScope()
    val snackbarState = rememberTermioSnackbarState()
    val context = LocalContext.current
    // Collect each store flow as Compose state.
    val sessionRows by store.board.collectAsState()
    val optimisticNames by store.optimisticNames.collectAsState()
    val pendingCrews by store.pendingCrews.collectAsState()
    val storeLoading by store.loading.collectAsState()
    val storeError by store.error.collectAsState()
    val isReconnecting by store.isDaemonReconnecting.collectAsState()
    val secondaryPaneStatuses by paneAwaitingStore.statuses.collectAsState()
    // The optimistic name overrides the display name until the board catches up. A project with no
    // entry gets a null override.
    val allGroups = SessionsGrouping.groupedCrews(sessionRows).map { group ->
        group.copy(displayNameOverride = optimisticNames[group.project])
    }
    // The saved order is applied to every group before the team-tab filter. Projects hidden here
    // still keep their stored position.
    val rawGroups = orderStore.apply(allGroups).filter(CrewProjectGroup::isTeamTabItem)
    // The current time is read on every recomposition, so a pending crew's state can change
    // between frames without any store emission.
    val pendingGroups = SessionsGrouping.pendingGroups(pendingCrews.values, sessionRows, System.currentTimeMillis())
        .filter(CrewProjectGroup::isTeamTabItem)
    // Pending groups come first, so list indices 0 until pendingGroups.size are never live groups.
    // The drag state and moveVisible both rely on that offset.
    val groups = pendingGroups + rawGroups
    val crewCount = groups.count { !it.isAgentGroup }
    val groupTotal = groups.size
    // Total agent panes across all listed groups, for the section summary.
    val totalAgents = groups.sumOf { group ->
        group.rows.count { it.isAgentPane }
    }
    // Approval entries shown in the decision banner.
    val pendingAwaiting = PaneAwaitingStore.approvalEntriesForDisplay(
        CrewAwaitingJoin.entries(sessionRows, paneAwaitingStore.awaitingEntries),
        showResolved,
    )
    // A non-null target means its dialog is showing, and setting it back to null closes the
    // dialog.
    var disbandTarget by remember { mutableStateOf<CrewProjectGroup?>(null) }
    var renameTarget by remember { mutableStateOf<CrewProjectGroup?>(null) }
    var renameInput by remember { mutableStateOf("") }
    var renameSubmitting by remember { mutableStateOf(false) }
    var actionError by remember { mutableStateOf<String?>(null) }
    // Projects with a disband in flight.
    var disbandingProjects by remember { mutableStateOf<Set<String>>(emptySet()) }
    var showDotsLegend by remember { mutableStateOf(false) }
    val haptics = rememberTermioHaptics()
    // These are read through State so the move callback sees the current ids even if it was
    // captured during an earlier composition. Otherwise a drag after the list changes would
    // reorder stale ids.
    val currentProjectIds by rememberUpdatedState(rawGroups.map(CrewProjectGroup::id))
    // This is the pinned count for moveVisible. It must match the number of pending items placed
    // ahead of rawGroups in groups.
    val pendingCount by rememberUpdatedState(pendingGroups.size)
    // This counts only live non-agent groups, unlike crewCount, which also counts pending ones.
    val crewGroupCount = rawGroups.count { !it.isAgentGroup }
    val teamCount = pendingGroups.size
    // teamCount tells the drag state how many leading items are pending. from and to are positions
    // in groups, so they include those leading items.
    val dragState = rememberDragDropState(listState, teamCount) { from, to ->
        orderStore.moveVisible(
            projectIds = currentProjectIds,
            groupCount = crewGroupCount,
            pinnedCount = pendingCount,
            from = from,
            to = to,
        )
    }
    // Theme tokens are @Composable calls, so they are read here and reused inside the lambdas
    // below.
    val fgPrimary = TermioTokens.fgPrimary()
    val fgMuted = TermioTokens.fgMuted()
    val fgSecondary = TermioTokens.fgSecondary()
    val accent = TermioTokens.accent()
    val statusErr = TermioTokens.statusErr()
    // The Box lets the snackbar host sit on top of the tab page.
    Box(modifier = Modifier.fillMaxSize()) {
        TermioTabPage(
            modifier,
            header = {
                OfflineModeBanner(isDaemonOffline, null)
                ReconnectingBanner(
                    shouldShowReconnectingBanner(isReconnecting, isDaemonOffline, isActiveDaemonConfirmedOnline),
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = TermioSpacing.screenGutter, top = TermioSpacing.md, end = TermioSpacing.sm),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = stringResource(R.string.nav_agents),
                        modifier = Modifier.weight(1f),
                        style = TermioType.headingMd.copy(color = fgPrimary),
                    )
                    // Menu state lives inside the header, so it is independent of the dialog state
                    // above.
                    var menuExpanded by remember { mutableStateOf(false) }
                    Box {
                        IconButton(
                            onClick = { menuExpanded = true },
                            modifier = Modifier.testTagId("projects-new-crew-btn"),
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Add,
                                contentDescription = null,
                                tint = accent,
                                modifier = Modifier.size(20.dp),
                            )
                        }
                        DropdownMenu(
                            expanded = menuExpanded,
                            onDismissRequest = { menuExpanded = false },
                        ) {
                            // Both items close the menu before calling onCreate. This one passes
                            // false and the next passes true.
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.manager_crew_new_button_short)) },
                                onClick = { menuExpanded = false; onCreate(false) },
                            )
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.create_crew_button_short)) },
                                onClick = { menuExpanded = false; onCreate(true) },
                            )
                        }
                    }
                }
            },
        ) {
            // Only one branch renders.
            when {
                // Spinner only while loading with nothing to show yet.
                storeLoading && groups.isEmpty() -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    // Loading wins over error when both hold and there are no groups. Once any
                    // group exists, neither full-screen state shows and the list renders with what
                    // is present.
                    CircularProgressIndicator(color = accent)
                }
                // Full error state only when there are no groups to show.
                storeError != null && groups.isEmpty() -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    // storeError is a delegated local, so Kotlin cannot smart-cast it even after
                    // the null check. The elvis is needed for a non-null String.
                    TermioEmpty(
                        vector = Icons.Filled.Notifications,
                        title = stringResource(R.string.projects_load_failed),
                        body = storeError ?: "",
                    )
                }
                else -> {
                    // Pending-approval summary banner: only when entries exist.
                    if (pendingAwaiting.isNotEmpty()) {
                        val approvalCount = pendingAwaiting.size
                        // This opens the first awaiting entry. If its pane is not on the board,
                        // project falls back to "" and crewId is null.
                        CrewDecisionBanner(approvalCount = approvalCount, onOpen = {
                            val awaitingRow = sessionRows.firstOrNull { it.paneId == pendingAwaiting.first().paneId }
                            val crew = groups.firstOrNull { group ->
                                group.rows.any { it.paneId == awaitingRow?.paneId }
                            }
                            onOpenDetail(awaitingRow?.project ?: "", crew?.id)
                        })
                    }

                    // Summary line: group and agent counts, plus the dots legend button.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = TermioSpacing.screenGutter, vertical = TermioSpacing.xs),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The group count here includes pending groups.
                        Text(
                            text = stringResource(R.string.projects_agents_summary, groups.size, totalAgents),
                            modifier = Modifier.weight(1f),
                            style = TermioType.caption.copy(color = fgSecondary),
                        )
                        // Opens the bottom sheet legend for the dot colours.
                        IconButton(
                            onClick = { showDotsLegend = true },
                            modifier = Modifier
                                .size(20.dp)
                                .testTagId("dot-legend-info-btn"),
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Info,
                                contentDescription = null,
                                tint = fgMuted,
                            )
                        }
                    }

                    // The drag gesture is attached to the whole list container, and haptics fire
                    // when a drag starts.
                    val reorderModifier = Modifier
                            .fillMaxSize()
                            .testTagId("projects-list")
                            .dragContainer(dragState, haptics::dragStart)
                    LazyColumn(
                        modifier = reorderModifier,
                        state = listState,
                        contentPadding = PaddingValues(
                            start = TermioSpacing.xs,
                            top = 0.dp,
                            end = TermioSpacing.xs,
                            bottom = TermioSpacing.xs,
                        ),
                        verticalArrangement = Arrangement.spacedBy(TermioSpacing.xs),
                    ) {
                        // This branch is reached only when not loading and without an error,
                        // because the spinner and error branches above take precedence for an
                        // empty list.
                        if (groups.isEmpty()) {
                            item(key = "empty") {
                                Text(
                                    text = stringResource(R.string.projects_empty),
                                    style = TermioType.caption.copy(color = fgMuted),
                                )
                            }
                        }
                        itemsIndexed(
                            items = groups,
                            key = { _, group -> if (group.isInitializing) "pending:${group.project}" else group.id },
                        ) { index, group ->
                            ReorderableItem(dragState, index) {
                                // A rename request seeds the field with the current display name
                                // and clears the previous error before opening the dialog. A
                                // disband request clears the error before setting its target.
                                CrewGroupCard(
                                    group = group,
                                    machineLabel = machineLabelFor(group),
                                    aliasStore = aliasStore,
                                    deleting = group.project in disbandingProjects,
                                    onOpenDetail = { onOpenDetail(group.project, group.id) },
                                    onEditCrew = { onEditCrew(group.project) },
                                    onRenameRequest = {
                                        renameInput = group.displayName
                                        actionError = null
                                        renameTarget = group
                                    },
                                    onDisbandRequest = {
                                        actionError = null
                                        disbandTarget = group
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }

        // Snackbar host overlaid at the bottom centre of the page.
        TermioSnackbarHost(
            state = snackbarState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(horizontal = TermioSpacing.lg, vertical = TermioSpacing.xl),
        )
    }

    // The project is added to disbandingProjects before the coroutine starts, so the card shows
    // deleting at once. The set is keyed by project name, so every group sharing that project
    // shows deleting.
    disbandTarget?.let { target ->
        // Agent groups get a close confirmation; crews get the disband copy.
        TermioAlert(
            if (target.isAgentGroup) "Close \"${target.displayName}\"?"
            else stringResource(R.string.project_disband_named, target.project),
            true,
            { disbandTarget = null },
            body = if (target.isAgentGroup) "All panes in this agent group will be closed."
                   else stringResource(R.string.sweep_the_manager_and_all_worker_panes_will_be_closed_an),
            confirmLabel = if (target.isAgentGroup) "Close ${target.displayName}"
                           else "${stringResource(R.string.sweep_disband)} ${target.project}",
            dismissLabel = if (target.isAgentGroup) "Keep ${target.displayName}"
                           else "Keep ${target.project}",
            confirmDestructive = true,
            onConfirm = {
                val project = target.project
                disbandingProjects = disbandingProjects + project
                scope.launch {
                    // Any Exception from disband becomes the error dialog's body. It falls back to
                    // toString() when there is no message.
                    try {
                        store.disband(target)
                    } catch (e: Exception) {
                        actionError = e.message ?: e.toString()
                    } finally {
                        // The project is always removed from the in-flight set, even on failure,
                        // so its card stops showing the deleting state.
                        disbandingProjects = disbandingProjects - project
                    }
                }
            },
        )
    }

    renameTarget?.let { target ->
        val windowNameRenameErrorFmt = stringResource(R.string.window_name_rename_failed)
        // Confirm is disabled while the name is invalid or a request is in flight, which prevents
        // double submits.
        TermioAlert(
            stringResource(R.string.project_rename_named_title, target.displayName),
            true,
            {
                // Keep the dialog open while the rename is in flight.
                if (!renameSubmitting) renameTarget = null
            },
            confirmLabel = "${stringResource(R.string.action_save)} ${target.displayName}",
            confirmEnabled = WindowNameRule.isValid(renameInput) && !renameSubmitting,
            dismissLabel = "Keep ${target.displayName}",
            onConfirm = {
                val newName = renameInput
                renameSubmitting = true
                scope.launch {
                    // On success the dialog closes and any old error is cleared. On failure the
                    // dialog stays open with the typed name, and the error goes to the snackbar
                    // rather than actionError.
                    try {
                        store.renameWindow(target, newName)
                        actionError = null
                        renameTarget = null
                    } catch (e: Exception) {
                        // A null message formats as an empty string, so the snackbar still shows
                        // the format text.
                        snackbarState.show(windowNameRenameErrorFmt.format(e.message ?: ""))
                    } finally {
                        // This runs on both outcomes, so the confirm button and dismiss become
                        // available again.
                        renameSubmitting = false
                    }
                }
            },
            content = {
                Column {
                    if (renameSubmitting) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                        )
                    }
                    OutlinedTextField(
                        value = renameInput,
                        onValueChange = { renameInput = it },
                        singleLine = true,
                        modifier = Modifier.testTagId("rename-field"),
                    )
                    // Only "characters" and "length" select an error text. Any other result,
                    // including null, shows the help text.
                    val renameError = WindowNameRule.errorKey(renameInput)
                    Text(
                        text = stringResource(
                            when (renameError) {
                                "characters" -> R.string.window_name_characters_error
                                "length" -> R.string.window_name_length_error
                                else -> R.string.window_name_help
                            },
                        ),
                    )
                }
            },
        )
    }

    // In the shown code only the disband path sets a non-null message here, which is why the title
    // is the disband-failed text.
    actionError?.let { err ->
        TermioAlert(
            stringResource(R.string.project_disband_failed),
            true,
            { actionError = null },
            body = err,
            confirmLabel = "Dismiss project error",
        )
    }

    // Legend for the dot colours used on each collapsed crew.
    TermioSheet(
        title = stringResource(R.string.project_dots_mean),
        show = showDotsLegend,
        onDismiss = { showDotsLegend = false },
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // This is a local composable, so each legend row reads its text colours from the
                // current theme.
                @Composable fun LegendRow(dotColor: Color, name: String, desc: String) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier.size(12.dp).clip(CircleShape).background(dotColor),
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(name, style = TermioType.labelLg, color = TermioTokens.fgPrimary())
                        Spacer(Modifier.width(10.dp))
                        Text(desc, style = TermioType.bodyMd, color = TermioTokens.fgSecondary())
                    }
                }
                LegendRow(
                    dotColor = TermioTokens.statusOk(),
                    name = stringResource(R.string.project_dot_running_name),
                    desc = stringResource(R.string.project_dot_running_desc),
                )
                LegendRow(
                    dotColor = TermioTokens.statusWarn(),
                    name = stringResource(R.string.project_dot_lab_name),
                    desc = stringResource(R.string.project_dot_lab_desc),
                )
                // Running and notify share the ok colour, so only the label and description tell
                // them apart.
                LegendRow(
                    dotColor = TermioTokens.statusOk(),
                    name = stringResource(R.string.project_dot_notify_name),
                    desc = stringResource(R.string.project_dot_notify_desc),
                )
                LegendRow(
                    dotColor = TermioTokens.statusErr(),
                    name = stringResource(R.string.project_dot_alert_name),
                    desc = stringResource(R.string.project_dot_alert_desc),
                )
            }
        },
    )
}
