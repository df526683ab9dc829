/*
 * Shows one crew of a project and runs the actions a user can take on it. CrewDetailScreen
 * collects the board, the loading flag and the pane statuses from the stores as Compose state,
 * then picks the group to show on every recomposition. Buttons in the list only set remembered
 * flags or targets. The alerts, rename dialog and restore sheet composed after the main Box read
 * those flags and launch suspend helpers on the screen's coroutine scope. Failures are written to
 * actionError, which the list shows as its last item. CrewMemberRow draws one pane and reports
 * taps through its callbacks.
 */
package com.selderel.termio.ui.crews

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DriveFileRenameOutline
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.model.AgentModelCatalog
import com.selderel.termio.model.CrewAgentKind
import com.selderel.termio.model.CrewProjectGroup
import com.selderel.termio.model.CrewRoomGate
import com.selderel.termio.model.PaneStatus
import com.selderel.termio.model.SessionRow
import com.selderel.termio.model.SessionsGrouping
import com.selderel.termio.model.WindowNameRule
import com.selderel.termio.model.crewStatusWord
import com.selderel.termio.network.RelayApi
import com.selderel.termio.store.PaneAwaitingStore
import com.selderel.termio.store.ProjectAliasStore
import com.selderel.termio.store.SessionsStore
import com.selderel.termio.ui.designsystem.TermioAlert
import com.selderel.termio.ui.designsystem.TermioButton
import com.selderel.termio.ui.designsystem.TermioButtonRole
import com.selderel.termio.ui.designsystem.TermioCard
import com.selderel.termio.ui.designsystem.TermioCardVariant
import com.selderel.termio.ui.designsystem.TermioSnackbarHost
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.designsystem.rememberTermioSnackbarState
import com.selderel.termio.ui.designsystem.termioTopBarInsets
import com.selderel.termio.ui.subscription.LocalPaywallPresenter
import com.selderel.termio.ui.testTagId
import com.selderel.termio.util.paneIdWithCoord
import kotlinx.coroutines.launch

/**
 * One team (or agent group) of [project]: its manager and workers, assign and complete tasks,
 * add or remove workers, restore a lost manager, rename and close. [initialSubPane] is the id of
 * the window group opened from the list, for projects with several groups.
 */
@Composable
fun CrewDetailScreen(
    project: String,
    initialSubPane: String?,
    store: SessionsStore,
    awaitingStore: PaneAwaitingStore,
    aliasStore: ProjectAliasStore,
    relayApi: RelayApi?,
    onBack: () -> Unit,
    onOpenPane: (SessionRow) -> Unit,
    onSelectOther: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val paywall = LocalPaywallPresenter.current
    val snackbar = rememberTermioSnackbarState()
    val board by store.board.collectAsState()
    val loading by store.loading.collectAsState()
    val statuses by awaitingStore.statuses.collectAsState()
    // Grouping is recomputed from the board on each recomposition, so a reload of the board
    // replaces the shown group without any extra wiring.
    val groups = SessionsGrouping.groupedCrews(board)
    // The group whose id equals initialSubPane wins; otherwise the first group of project is used.
    // When neither matches, group is null and crewDetailContentState decides between loading and
    // unavailable.
    val group = groups.firstOrNull { it.id == initialSubPane } ?: groups.firstOrNull { it.project == project }

    // remember keeps these flags across recompositions but not across recreation of the screen, so
    // open dialogs and drafts are lost then.
    val actionError = remember { mutableStateOf<String?>(null) }
    // A non-null row or group here is what makes the matching confirmation alert appear; clearing
    // it hides the alert.
    val removeTarget = remember { mutableStateOf<SessionRow?>(null) }
    val closeTarget = remember { mutableStateOf<CrewProjectGroup?>(null) }
    val groupRenameOpen = remember { mutableStateOf(false) }
    val groupRenameText = remember { mutableStateOf("") }
    // While true, the rename dialog can't be dismissed and its confirm button is disabled, so a
    // second rename can't start mid-request.
    val renameInFlight = remember { mutableStateOf(false) }
    val restoreOpen = remember { mutableStateOf(false) }
    // Drives the loading state of the restore button and is handed to the restore helpers.
    val restoring = remember { mutableStateOf(false) }
    val addingWorker = remember { mutableStateOf(false) }
    val addWorkerDone = remember { mutableStateOf(false) }
    // Starts at the catalog default for the Claude kind and is passed to addWorker with every add.
    val addWorkerModel = remember { mutableStateOf(AgentModelCatalog.defaultValue(CrewAgentKind.CLAUDE)) }
    val taskText = remember { mutableStateOf("") }

    val fg = TermioTokens.fgPrimary()
    val muted = TermioTokens.fgMuted()
    val err = TermioTokens.statusErr()

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.termioTopBarInsets().padding(start = 4.dp, top = TermioSpacing.sm, end = TermioSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.termio_scan_back), tint = fg)
                }
                // The alias store's display name is preferred. While no group is found, the raw
                // project string is the title.
                val title = group?.let { aliasStore.displayName(it) } ?: project
                Text(title, Modifier.weight(1f), style = TermioType.headingMd.copy(color = fg), maxLines = 1)
                // Rename and close are hidden while the group is initializing or missing, so
                // neither action can target a half-built group.
                if (group != null && !group.isInitializing) {
                    IconButton(
                        onClick = {
                            groupRenameText.value = group.displayName
                            actionError.value = null
                            groupRenameOpen.value = true
                        },
                        modifier = Modifier.testTagId("crew-detail-rename"),
                    ) { Icon(Icons.Filled.DriveFileRenameOutline, stringResource(R.string.pane_action_rename), tint = muted) }
                    // Only records the target; the destructive work runs from the confirmation
                    // alert below.
                    IconButton(onClick = { closeTarget.value = group }, modifier = Modifier.testTagId("crew-detail-close")) {
                        Icon(Icons.Filled.Delete, null, tint = err)
                    }
                }
            }
            // crewDetailContentState picks the branch from whether a group was found and whether
            // the board is loading.
            when (crewDetailContentState(group != null, loading)) {
                CrewDetailContentState.LOADING -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = TermioTokens.accent())
                }
                CrewDetailContentState.UNAVAILABLE -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CrewEmptyState(title = "Team unavailable", message = "It is no longer on the board.")
                }
                CrewDetailContentState.CONTENT -> {
                    // CONTENT should imply a group, but if group is null the elvis ends the outer
                    // Column's content and nothing below the header is drawn.
                    val g = group ?: return@Column
                    val manager = g.manager
                    LazyColumn(
                        Modifier.weight(1f),
                        contentPadding = PaddingValues(TermioSpacing.lg),
                        verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
                    ) {
                        // The restore prompt appears only for a crew with no manager, and never
                        // for agent groups or loose windows.
                        if (manager == null && !g.isAgentGroup && !g.isLooseWindow) {
                            item(key = "no-manager") {
                                TermioCard(variant = TermioCardVariant.STATIC, modifier = Modifier.fillMaxWidth()) {
                                    Column(verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm)) {
                                        Text(stringResource(R.string.crew_restore_description), style = TermioType.bodySm.copy(color = fg))
                                        TermioButton(
                                            role = TermioButtonRole.SECONDARY,
                                            loading = restoring.value,
                                            onClick = { restoreOpen.value = true },
                                            modifier = Modifier.testTagId("crew-restore-manager"),
                                        ) { Text(stringResource(R.string.crew_restore_manager)) }
                                    }
                                }
                            }
                        }
                        // Assigning needs a manager pane to send to, so the row is omitted without
                        // one.
                        if (manager != null) {
                            item(key = "assign") {
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm)) {
                                    OutlinedTextField(
                                        value = taskText.value,
                                        onValueChange = { taskText.value = it },
                                        placeholder = { Text("Task for the manager") },
                                        modifier = Modifier.weight(1f).testTagId("crew-assign-task-field"),
                                    )
                                    // The button stays disabled for blank text. The text is
                                    // trimmed when tapped, so "  fix tests " is sent as "fix
                                    // tests".
                                    TermioButton(
                                        disabled = taskText.value.isBlank(),
                                        onClick = {
                                            val text = taskText.value.trim()
                                            scope.launch {
                                                try {
                                                    // A manager with no crewId sends an empty string as
                                                    // the crew id.
                                                    store.crew.assignTask(manager.paneId, text, manager.crewId.orEmpty())
                                                    // The field is cleared only after assignTask
                                                    // returns, so text from a failed send stays for a
                                                    // retry. The board is then reloaded to show the new
                                                    // task.
                                                    taskText.value = ""
                                                    store.load()
                                                } catch (e: Exception) {
                                                    // The paywall gets the exception first; the message
                                                    // is shown only when presentIfNeeded returns false.
                                                    // A null message leaves actionError null.
                                                    if (!paywall.presentIfNeeded(e)) actionError.value = e.message
                                                }
                                            }
                                        },
                                        modifier = Modifier.testTagId("crew-assign-task-send"),
                                    ) { Text(stringResource(R.string.action_send)) }
                                }
                            }
                        }
                        // Rows are keyed by paneId, and the manager is recognised by pane id, not
                        // by position. remember(row) keeps the callback objects the same while the
                        // row value is unchanged.
                        items(g.rows, key = { it.paneId }) { row ->
                            CrewMemberRow(
                                row = row,
                                isManager = row.paneId == manager?.paneId,
                                awaiting = statuses[row.paneId] is PaneStatus.Awaiting,
                                onOpen = { onOpenPane(row) },
                                onComplete = remember(row) { CompleteTaskAction(scope, store, row, actionError) },
                                onRemove = remember(row) { SetRemoveTarget(row, removeTarget) },
                            )
                        }
                        // The add card appears only with a manager and while CrewRoomGate.canAdd
                        // accepts the current coworker count.
                        if (manager != null && CrewRoomGate.canAdd(g.coworkers.size)) {
                            item(key = "add-coworker") {
                                AddCoworkerCard(
                                    project = g.project,
                                    selected = false,
                                    busy = addingWorker.value,
                                    disabled = false,
                                    status = actionError.value,
                                    count = g.coworkers.size,
                                    total = CrewRoomGate.MAX_COWORKERS,
                                    modelOptions = AgentModelCatalog.options(CrewAgentKind.CLAUDE),
                                    selectedModelValue = addWorkerModel.value,
                                    onSelectModel = { addWorkerModel.value = it },
                                    onTap = {
                                        scope.launch {
                                            // A manager without a crewId ends the coroutine before
                                            // addWorker runs, so the tap does nothing. The
                                            // coworker count is read when the card was composed.
                                            addWorker(g.coworkers.size, store, manager.crewId ?: return@launch, paywall, addingWorker, actionError, addWorkerDone, addWorkerModel)
                                        }
                                    },
                                )
                            }
                        }
                        // The error is the last list item, so it is visible only in the CONTENT
                        // state.
                        actionError.value?.let { message ->
                            item(key = "error") { Text(message, style = TermioType.caption.copy(color = err)) }
                        }
                    }
                }
            }
        }
        // Drawn after the Column inside the same Box, so snackbars overlay the list at the bottom;
        // the rename helper receives this state.
        TermioSnackbarHost(
            state = snackbar,
            modifier = Modifier.align(Alignment.BottomCenter).padding(TermioSpacing.lg),
        )
    }

    // Confirming clears the target before launching, so the alert closes at once. removeCoworker
    // receives the group as it is at that moment, which may be null.
    removeTarget.value?.let { row ->
        TermioAlert(
            title = "Remove ${paneIdWithCoord(row.paneId, row.addr)}?",
            visible = true,
            onDismiss = { removeTarget.value = null },
            message = "The worker's pane will be closed.",
            confirmLabel = "Remove",
            dismissLabel = stringResource(R.string.crew_cancel),
            destructive = true,
            onConfirm = {
                removeTarget.value = null
                scope.launch { removeCoworker(group, store, row, actionError) }
            },
        )
    }

    // Agent groups get their own title, message and label; project crews use the disband strings
    // with the project name.
    closeTarget.value?.let { target ->
        TermioAlert(
            title = if (target.isAgentGroup) "Close \"${target.displayName}\"?" else stringResource(R.string.project_disband_named, target.project),
            visible = true,
            onDismiss = { closeTarget.value = null },
            message = if (target.isAgentGroup) "All panes in this agent group will be closed."
            else stringResource(R.string.sweep_the_manager_and_all_worker_panes_will_be_closed_an),
            confirmLabel = if (target.isAgentGroup) "Close" else stringResource(R.string.sweep_disband),
            dismissLabel = stringResource(R.string.crew_cancel),
            destructive = true,
            onConfirm = {
                closeTarget.value = null
                scope.launch {
                    // Agent groups are closed through closeGroup, which is given onBack and
                    // actionError. Other crews are disbanded through the store.
                    if (target.isAgentGroup) {
                        closeGroup(store, target, onBack, actionError)
                    } else {
                        try {
                            // onBack runs only if disband returns without throwing, so a failed
                            // disband keeps the user on this screen with the error shown.
                            store.disband(target)
                            onBack()
                        } catch (e: Exception) {
                            // Unlike the assign action, disband errors go straight to actionError
                            // without consulting the paywall.
                            actionError.value = e.message
                        }
                    }
                }
            },
        )
    }

    // The rename dialog and restore sheet need a group, so both are skipped entirely while group
    // is null; otherwise their own flags control visibility.
    if (group != null) {
        // dismissOnConfirm is false, so the dialog stays open after Save while the request runs.
        // Confirm is enabled only when WindowNameRule accepts the text.
        TermioAlert(
            title = stringResource(R.string.project_rename_named_title, group.displayName),
            visible = groupRenameOpen.value,
            onDismiss = { if (!renameInFlight.value) groupRenameOpen.value = false },
            confirmLabel = stringResource(R.string.action_save),
            confirmEnabled = WindowNameRule.isValid(groupRenameText.value) && !renameInFlight.value,
            dismissLabel = stringResource(R.string.crew_cancel),
            dismissOnConfirm = false,
            onConfirm = {
                renameInFlight.value = true
                scope.launch {
                    // renameInFlight was set before launch and is not reset here. The helper is
                    // handed it, along with the text, the open flag, the snackbar and a fixed
                    // failure label.
                    renameGroup(group, store, snackbar, context, "Rename failed", groupRenameText, groupRenameOpen, actionError, renameInFlight)
                }
            },
            content = {
                OutlinedTextField(
                    value = groupRenameText.value,
                    onValueChange = { groupRenameText.value = it },
                    singleLine = true,
                    modifier = Modifier.testTagId("rename-field"),
                )
            },
        )
        // Promote and spawn both set restoring before launching, so the restore button shows
        // loading at once. Choosing another crew hands the project to onSelectOther.
        RestoreManagerSheet(
            coworkers = group.coworkers,
            visible = restoreOpen.value,
            onDismiss = { restoreOpen.value = false },
            onPromote = { row ->
                restoring.value = true
                scope.launch { restoreCoworkerAsManager(store, group.project, row, group, actionError, restoring) }
            },
            onSpawn = {
                restoring.value = true
                scope.launch { spawnFreshManager(store, group.project, actionError, restoring) }
            },
            onSelectCrew = { onSelectOther(group.project) },
        )
    }
}

/** One pane of the team: status glyph, address, agent and task; tap opens the pane. */
@Composable
private fun CrewMemberRow(
    row: SessionRow,
    isManager: Boolean,
    awaiting: Boolean,
    onOpen: () -> Unit,
    onComplete: () -> Unit,
    onRemove: () -> Unit,
) {
    val muted = TermioTokens.fgMuted()
    val accent = TermioTokens.accent()
    // The whole card is the tap target for opening the pane. Its test tag embeds the pane id, so
    // each row can be found separately.
    TermioCard(
        variant = TermioCardVariant.INTERACTIVE,
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth().testTagId("crew-member-${row.paneId}"),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm)) {
            CrewActivityGlyph(row, awaiting)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(TermioSpacing.xs)) {
                Row(horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm)) {
                    // The crown is drawn only for the manager row, ahead of the address chip.
                    if (isManager) Icon(managerCrownIcon(), stringResource(R.string.crew_role_manager), tint = accent)
                    CrewChip(label = paneIdWithCoord(row.paneId, row.addr), color = accent, monospace = true)
                    CrewChip(label = resolveModelDisplay(row.modelLabel, row.model), color = muted)
                }
                // A non-empty task wins, then a non-empty goal, then the status word. For example,
                // task "" and goal "ship" shows "ship".
                Text(
                    row.task?.takeIf { it.isNotEmpty() } ?: row.goal?.takeIf { it.isNotEmpty() } ?: row.crewStatusWord(awaiting),
                    style = TermioType.bodySm.copy(color = muted),
                    maxLines = 2,
                )
            }
            // Complete is offered only on worker rows that have a task; the manager row never gets
            // it.
            if (!isManager && !row.task.isNullOrEmpty()) {
                TermioButton(role = TermioButtonRole.GHOST, onClick = onComplete) { Text(stringResource(R.string.a11y_complete)) }
            }
            // Any non-manager row can be removed, so the manager can't be removed from this list.
            if (!isManager) {
                IconButton(onClick = onRemove, modifier = Modifier.testTagId("crew-remove-${row.paneId}")) {
                    Icon(Icons.Filled.Delete, null, tint = muted)
                }
            }
        }
    }
}
