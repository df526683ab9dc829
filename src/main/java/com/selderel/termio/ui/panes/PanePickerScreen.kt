package com.selderel.termio.ui.panes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.model.CrewPaneRole
import com.selderel.termio.model.PaneEntry
import com.selderel.termio.model.PaneListAnchor
import com.selderel.termio.model.PaneStatus
import com.selderel.termio.model.SessionRow
import com.selderel.termio.model.cleanLabel
import com.selderel.termio.store.CrewActions
import com.selderel.termio.store.DaemonStore
import com.selderel.termio.store.HiddenPaneStore
import com.selderel.termio.store.PaneActions
import com.selderel.termio.store.PaneMRUStore
import com.selderel.termio.store.PaneNameStore
import com.selderel.termio.store.PaneOrderStore
import com.selderel.termio.store.PaneStatusStore
import com.selderel.termio.store.PaneStore
import com.selderel.termio.store.ProjectOrderStore
import com.selderel.termio.store.SessionsStore
import com.selderel.termio.ui.crews.CreateCrewSheet
import com.selderel.termio.ui.crews.SelectCrewScreen
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.util.groupedPaneSections
import com.selderel.termio.util.paneIdWithCoord
import com.selderel.termio.util.partitionPanes
import com.selderel.termio.util.shouldPromoteStalePanesToPrimary
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

private const val RETRY_SPINNER_MIN_VISIBLE_MS = 600L

@Composable
fun PanePickerScreen(
    paneStore: PaneStore,
    statusStore: PaneStatusStore,
    hiddenStore: HiddenPaneStore,
    nameStore: PaneNameStore,
    mruStore: PaneMRUStore,
    orderStore: PaneOrderStore,
    daemonStore: DaemonStore,
    actions: PaneActions,
    query: String?,
    onConnect: (PaneEntry) -> Unit,
    crewActions: CrewActions? = null,
    sessionsStore: SessionsStore? = null,
    projectOrderStore: ProjectOrderStore? = null,
    crewProject: String = "",
    onCreateCrew: ((String, Int, String) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val state by paneStore.state.collectAsState()
    val statuses by statusStore.statuses.collectAsState()
    val daemons by daemonStore.daemons.collectAsState()
    val activeDaemonId by daemonStore.activeDaemonId.collectAsState()
    val daemonOffline by daemonStore.activeDaemonOfflineFlow.collectAsState(false)
    val daemonConfirmedOnline by daemonStore.activeDaemonConfirmedOnlineFlow.collectAsState(false)
    // Bumped after a mutation (hide / unhide / rename) so the pref-backed stores are re-read.
    var revision by remember { mutableIntStateOf(0) }
    var showHidden by remember { mutableStateOf(false) }
    var showStale by remember { mutableStateOf(false) }
    var showDaemonPicker by remember { mutableStateOf(false) }
    var renameTarget by remember { mutableStateOf<PaneEntry?>(null) }
    var killTarget by remember { mutableStateOf<PaneEntry?>(null) }
    var forceKillTarget by remember { mutableStateOf<Pair<PaneEntry, String>?>(null) }
    var forceKillMessage by remember { mutableStateOf<String?>(null) }
    var actionError by remember { mutableStateOf<String?>(null) }
    var spawnTarget by remember { mutableStateOf<PaneEntry?>(null) }
    var showCreateCrew by remember { mutableStateOf(false) }
    var showAll by remember { mutableStateOf(false) }
    var crewPickerProject by remember { mutableStateOf<String?>(null) }

    // Re-read on every hide, unhide or rename (through revision) and whenever the pane list itself
    // changes.
    val hiddenIds = remember(revision, state.panes) { hiddenStore.hiddenPaneIds }
    val partition = remember(state.panes, hiddenIds) { partitionPanes(state.panes, hiddenIds) }
    // Opening a pane touches the MRU store without bumping revision, so this snapshot, and the
    // order it feeds, holds until the next hide, unhide or rename.
    val mruSnapshot = remember(revision) { mruStore.snapshot() }

    // Without a sessions store the board is empty, every crew map below stays empty and every pane
    // shows as UNASSIGNED.
    val crewBoard by (sessionsStore?.board ?: MutableStateFlow(emptyList<SessionRow>())).collectAsState()
    // Keyed on the board so the grouped crews are re-read from the store whenever the board emits.
    val crewGroups = remember(crewBoard) { sessionsStore?.groupedCrewsByProject ?: emptyList() }
    // Role of every pane that belongs to a crew.
    val crewRoles = buildMap {
        // A pane listed in several groups keeps the role from the last put. Within one group,
        // coworker roles are written after the manager's.
        for (group in crewGroups) {
            val manager = group.manager
            if (manager != null) {
                put(manager.paneId, CrewPaneRole.MANAGER)
            }
            for (row in group.coworkers) {
                put(row.paneId, CrewPaneRole.COWORKER)
            }
        }
    }
    // Position inside its crew: the manager first, then the coworkers in order.
    val crewRanks = buildMap<String, Int> {
        for (group in crewGroups) {
            val manager = group.manager
            var rank = 0
            if (manager != null) {
                put(manager.paneId, 0)
                rank = 1
            }
            for (row in group.coworkers) {
                put(row.paneId, rank)
                rank++
            }
        }
    }
    // Index of the crew's project in the user's project order.
    val projectIndex = buildMap<String, Int> {
        (projectOrderStore?.apply(crewGroups) ?: crewGroups).forEachIndexed { index, group ->
            val manager = group.manager
            if (manager != null) {
                put(manager.paneId, index)
            }
            for (row in group.coworkers) {
                put(row.paneId, index)
            }
        }
    }

    // When stale panes are promoted they become the main grid and the stale list is emptied, so no
    // pane is listed twice.
    val promoteStale = shouldPromoteStalePanesToPrimary(partition.meaningful.size, partition.stale.size)
    val primaryPanes = if (promoteStale) partition.stale else partition.meaningful
    val stalePanes = if (promoteStale) emptyList() else partition.stale
    val orderedPanes = remember(primaryPanes, revision) { orderStore.apply(primaryPanes) }
    // The crew maps are rebuilt on each recomposition but compare by content as keys, so sections
    // recompute only when their entries change. mruSnapshot changes only with revision, which is
    // already a key.
    val sections = remember(orderedPanes, query, revision, crewRanks, projectIndex) {
        groupedPaneSections(orderedPanes, query, orderStore.hasCustomOrder, mruSnapshot, crewRanks, projectIndex)
    }
    val staleSections = remember(stalePanes, query, revision, crewRanks, projectIndex) {
        groupedPaneSections(stalePanes, query, orderStore.hasCustomOrder, mruSnapshot, crewRanks, projectIndex)
    }
    val gridState = rememberLazyGridState()

    run {
        val lastOpenedPaneId by (sessionsStore?.lastOpenedPaneId ?: MutableStateFlow<String?>(null)).collectAsState()
        val hasLoadedOnce by (sessionsStore?.hasLoadedOnce ?: MutableStateFlow(false)).collectAsState()
        val board by (sessionsStore?.board ?: MutableStateFlow(emptyList<SessionRow>())).collectAsState()
        // Flat pane ids in display order, matching the positions PaneListAnchor reports.
        val paneOrder = remember(sections) { sections.flatMap { section -> section.panes.map { it.paneId } } }
        // Grid item index of each pane; every section header takes one slot before its panes.
        val gridIndexForPanePosition = remember(sections) {
            val indices = mutableListOf<Int>()
            var gridIndex = 0
            for (section in sections) {
                gridIndex++
                repeat(section.panes.size) {
                    indices.add(gridIndex)
                    gridIndex++
                }
            }
            indices
        }
        val existsElsewhere = remember(board, lastOpenedPaneId) {
            lastOpenedPaneId != null && board.any { it.paneId == lastOpenedPaneId }
        }
        // Restarts, cancelling any pending wait or scroll, whenever the order, the last opened
        // pane, the load flag or the board match changes.
        LaunchedEffect(paneOrder, lastOpenedPaneId, hasLoadedOnce, existsElsewhere) {
            // Wait up to ~30 frames for the grid to lay out its first items.
            var attempts = 0
            // 30 tries at 16 ms is about half a second. After that it decides with whatever layout
            // exists, possibly none.
            while (gridState.layoutInfo.totalItemsCount == 0 && attempts < 30) {
                delay(16L)
                attempts++
            }
            val visibleItems = gridState.layoutInfo.visibleItemsInfo
            val firstVisible = visibleItems.firstOrNull()?.index ?: 0
            // -1 with nothing visible, so the visible range is empty rather than covering item 0.
            val lastVisible = visibleItems.lastOrNull()?.index ?: -1
            when (
                val action = PaneListAnchor.decide(
                    hasLoadedOnce,
                    paneOrder,
                    lastOpenedPaneId,
                    existsElsewhere,
                    firstVisible,
                    lastVisible,
                )
            ) {
                is PaneListAnchor.Action.ScrollTo -> {
                    // An index past the current sections is skipped instead of scrolled to.
                    val gridIndex = gridIndexForPanePosition.getOrNull(action.index)
                    if (gridIndex != null) {
                        gridState.animateScrollToItem(gridIndex)
                    }
                }
                PaneListAnchor.Action.Clear -> sessionsStore?.clearLastOpenedPane()
                // Neither keeps the last opened pane id untouched.
                PaneListAnchor.Action.SoftKeep, PaneListAnchor.Action.None -> Unit
            }
        }
    }

    // Panes with no reported status show as UNKNOWN.
    fun statusOf(pane: PaneEntry): PaneStatus = statuses[pane.paneId] ?: PaneStatus.UNKNOWN

    // The MRU entry is recorded before connecting, so it exists even if the connect navigates
    // away.
    fun cardActions(pane: PaneEntry): PaneCardActions = PaneCardActions(
        onOpen = {
            mruStore.touch(pane.paneId)
            onConnect(pane)
        },
        onRename = { renameTarget = pane },
        onHide = {
            hiddenStore.hide(pane.paneId)
            revision++
        },
        onKill = { killTarget = pane },
        onSpawn = { spawnTarget = pane },
        machineName = state.connectedMachineName,
    )

    Box(modifier = modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            Header(
                partition.meaningful.size,
                state.connectedMachineName,
                daemonStore.hasMultiple,
                daemonStore.activeDaemon?.machineName,
                { showDaemonPicker = true },
                { showCreateCrew = true },
                showAll,
                { showAll = !showAll },
            )
            val contentState = resolvePanePickerContentState(
                state.error != null,
                state.panes.isEmpty(),
                daemonOffline,
                daemonConfirmedOnline,
                state.isDaemonOffline,
                state.loadingTimedOut,
                state.hasLoaded,
            )
            when (contentState) {
                PanePickerContentState.ERROR -> {
                    // Relies on ERROR being resolved only when state.error is non-null, as the
                    // first argument reports.
                    PaneStatePanel(
                        Icons.Filled.Warning,
                        stringResource(R.string.panes_load_error_title),
                        state.error!!,
                        stringResource(R.string.action_retry),
                        { paneStore.start(scope, daemonStore.activeRoutingDaemonId) },
                        TermioTokens.statusErr,
                        "panesErrorState",
                        null,
                        null,
                        null,
                        true,
                    )
                }
                PanePickerContentState.OFFLINE -> {
                    PaneStatePanel(
                        Icons.Filled.Warning,
                        stringResource(R.string.panes_offline_title),
                        stringResource(R.string.panes_offline_subtitle),
                        stringResource(R.string.action_try_again),
                        { paneStore.start(scope, daemonStore.activeRoutingDaemonId) },
                        TermioTokens.accent,
                        "panesOfflineState",
                        null,
                        null,
                        null,
                        true,
                        TermioTokens.fgPrimary,
                        { Spacer(modifier = Modifier.height(8.dp)) },
                    )
                }
                PanePickerContentState.LOADING -> {
                    PaneLoadingPanel(state.isDaemonReconnecting)
                }
                PanePickerContentState.EMPTY_CREATE -> {
                    PaneStatePanel(
                        Icons.Filled.Add,
                        stringResource(R.string.panes_empty_title),
                        stringResource(R.string.panes_empty_subtitle),
                        stringResource(R.string.panes_empty_create),
                        { showCreateCrew = true },
                        TermioTokens.fgMuted,
                        "panesEmptyState",
                        Icons.Filled.Add,
                        stringResource(R.string.action_refresh),
                        { paneStore.refresh(scope) },
                    )
                }
                PanePickerContentState.GRID -> {
                    PaneGrid(
                        gridState,
                        sections,
                        staleSections,
                        stalePanes.size,
                        partition.hidden,
                        showHidden,
                        showStale,
                        { showHidden = !showHidden },
                        { showStale = !showStale },
                        query,
                        ::statusOf,
                        { nameStore.customName(it.paneId) },
                        ::cardActions,
                        { crewRoles[it.paneId] ?: CrewPaneRole.UNASSIGNED },
                        {
                            hiddenStore.unhide(it.paneId)
                            revision++
                        },
                        { section ->
                            scope.launch {
                                // The daemon id is read when the coroutine runs, not when the
                                // callback was built.
                                val error = actions.killSection(section, crewActions, daemonStore.effectiveDaemonId)
                                if (error != null) {
                                    actionError = error
                                }
                                // Refreshes after the kill attempt whether or not it reported an
                                // error, so partial kills still show.
                                paneStore.refresh(scope)
                            }
                        },
                        showAll,
                    )
                }
            }
        }
    }

    if (showDaemonPicker) {
        DaemonPicker(
            daemons,
            activeDaemonId,
            { id ->
                daemonStore.select(id)
                // Restarts loading against the routing daemon after the selection changes.
                paneStore.start(scope, daemonStore.activeRoutingDaemonId)
            },
            { showDaemonPicker = false },
        )
    }

    renameTarget?.let { target ->
        RenameDialog(
            nameStore.customName(target.paneId) ?: target.cleanLabel(90),
            { name ->
                nameStore.setCustomName(target.paneId, name)
                revision++
                renameTarget = null
            },
            { renameTarget = null },
        )
    }

    spawnTarget?.let { target ->
        SpawnAgentDialog(
            { agentName ->
                spawnTarget = null
                scope.launch { actions.spawnAgent(target, agentName) }
                paneStore.refresh(scope)
            },
            { spawnTarget = null },
        )
    }

    // The sheet needs both crew actions and a create callback. Without either, showCreateCrew
    // stays set but nothing is drawn.
    if (showCreateCrew && crewActions != null && onCreateCrew != null) {
        CreateCrewSheet(
            crewActions,
            crewProject,
            { project, count, backend ->
                showCreateCrew = false
                onCreateCrew(project, count, backend)
            },
            { project ->
                showCreateCrew = false
                // Picking an existing crew closes the sheet and hands the project to the crew
                // picker below.
                crewPickerProject = project
            },
            { showCreateCrew = false },
            paneActions = actions,
            daemonId = daemonStore.effectiveDaemonId,
            machineName = daemonStore.activeDaemon?.machineName,
        )
    }

    crewPickerProject?.let { project ->
        if (sessionsStore != null) {
            SelectCrewScreen(
                project,
                sessionsStore,
                { crewPickerProject = null },
                {
                    // Cleared before refreshing so the picker closes even while the refresh runs.
                    crewPickerProject = null
                    paneStore.refresh(scope)
                },
            )
        }
    }

    killTarget?.let { target ->
        ConfirmDialog(
            stringResource(R.string.pane_kill_named_title, target.cleanLabel(60)),
            stringResource(R.string.pane_kill_msg, target.cleanLabel(60), paneIdWithCoord(target)),
            "Kill " + target.cleanLabel(60),
            "Keep " + target.cleanLabel(60),
            true,
            {
                // Cleared first so the confirm dialog closes before the kill coroutine starts.
                killTarget = null
                scope.launch {
                    actions.kill(target).onFailure { error ->
                        forceKillMessage = error.message
                        // A failed kill offers a force kill, showing the failure message. The pane
                        // id is passed as the reason.
                        forceKillTarget = target to target.paneId
                    }
                }
            },
            { killTarget = null },
        )
    }

    forceKillTarget?.let { (target, reason) ->
        ConfirmDialog(
            stringResource(R.string.pane_force_kill_named_title, target.cleanLabel(60)),
            forceKillMessage ?: stringResource(R.string.pane_force_kill_msg),
            "Force-kill " + target.cleanLabel(60),
            "Keep " + target.cleanLabel(60),
            true,
            {
                forceKillTarget = null
                scope.launch {
                    // A failed force kill has no further step and ends in the error dialog.
                    actions.forceKill(target, reason).onFailure { error -> actionError = error.message }
                }
            },
            { forceKillTarget = null },
        )
    }

    // Single-button dialog: confirm and dismiss both just clear the error.
    actionError?.let { message ->
        ConfirmDialog(
            stringResource(R.string.pane_action_failed_title),
            message,
            "Dismiss pane action error",
            null,
            false,
            { actionError = null },
            { actionError = null },
        )
    }
}
