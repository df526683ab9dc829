/*
 * Renders the pane picker. PanePickerScreen collects the pane, status, daemon and crew-board
 * flows, splits the panes into primary, stale and hidden groups, and orders them into sections. It
 * then shows either one of four state panels or a two-column lazy grid built by paneGridContent.
 * Local Compose state drives the dialogs and sheets: each one is composed while its flag is true
 * or its target is non-null, and its callbacks clear that state. A revision counter, bumped after
 * hide, unhide and rename, makes the remember blocks that read preference-backed stores run again.
 * A LaunchedEffect waits for the grid's first layout, then lets PaneListAnchor decide whether to
 * scroll.
 */
package com.selderel.termio.ui.panes

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selderel.termio.R
import com.selderel.termio.model.AgentModelCatalog
import com.selderel.termio.model.CrewAgentKind
import com.selderel.termio.model.CrewPaneRole
import com.selderel.termio.model.DaemonEntry
import com.selderel.termio.model.PaneEntry
import com.selderel.termio.model.PaneListAnchor
import com.selderel.termio.model.PaneStatus
import com.selderel.termio.model.SessionRow
import com.selderel.termio.model.cleanLabel
import com.selderel.termio.store.CrewActions
import com.selderel.termio.store.DaemonStore
import com.selderel.termio.store.HiddenPaneStore
import com.selderel.termio.store.LatencyStore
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
import com.selderel.termio.ui.designsystem.LatencyBadge
import com.selderel.termio.ui.designsystem.TermioAlert
import com.selderel.termio.ui.designsystem.TermioCard
import com.selderel.termio.ui.designsystem.TermioCardVariant
import com.selderel.termio.ui.designsystem.TermioField
import com.selderel.termio.ui.designsystem.TermioListDivider
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioSheet
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioTouch
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.testTagId
import com.selderel.termio.util.PaneSection
import com.selderel.termio.util.PaneSectionKind
import com.selderel.termio.util.effectivePaneGroupKey
import com.selderel.termio.util.groupedPaneSections
import com.selderel.termio.util.paneIdWithCoord
import com.selderel.termio.util.partitionPanes
import com.selderel.termio.util.shouldPromoteStalePanesToPrimary
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

private const val RETRY_SPINNER_MIN_VISIBLE_MS = 600L

/**
 * Entry point of the picker. Only onConnect, onCreateCrew and the crew picker's callbacks reach
 * outside the screen's own state. The crew parameters are optional. Without sessionsStore, the
 * board, last opened pane and loaded flag fall back to fixed empty values. Without crewActions or
 * onCreateCrew, the create-crew sheet is never composed, even when its flag is set.
 */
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
    latencyStore: LatencyStore? = null,
    modifier: Modifier = Modifier,
) {
    // Scope bound to this composition. The retry, refresh, spawn, kill and add-agent jobs launched
    // in it are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Each collectAsState below recomposes the screen whenever its flow emits, so these values are
    // read fresh on every recomposition.
    val state by paneStore.state.collectAsState()
    val statuses by statusStore.statuses.collectAsState()
    val daemons by daemonStore.daemons.collectAsState()
    val activeDaemonId by daemonStore.activeDaemonId.collectAsState()
    // Both daemon flags start as false until their flows emit, so on first composition the daemon
    // counts as neither offline nor confirmed online.
    val daemonOffline by daemonStore.activeDaemonOfflineFlow.collectAsState(false)
    val daemonConfirmedOnline by daemonStore.activeDaemonConfirmedOnlineFlow.collectAsState(false)
    // Bumped after a mutation (hide / unhide / rename) so the pref-backed stores are re-read.
    var revision by remember { mutableIntStateOf(0) }
    // Expansion flags for the collapsible hidden and stale groups in the grid; both start
    // collapsed.
    var showHidden by remember { mutableStateOf(false) }
    var showStale by remember { mutableStateOf(false) }
    // Modal state. Each of these opens a dialog or sheet further down while it is true or
    // non-null, and that dialog's callbacks reset it.
    var showDaemonPicker by remember { mutableStateOf(false) }
    var renameTarget by remember { mutableStateOf<PaneEntry?>(null) }
    var killTarget by remember { mutableStateOf<PaneEntry?>(null) }
    // The force-kill target, paired with the string that killPaneWithKey later receives as its
    // key.
    var forceKillTarget by remember { mutableStateOf<Pair<PaneEntry, String>?>(null) }
    var forceKillMessage by remember { mutableStateOf<String?>(null) }
    var actionError by remember { mutableStateOf<String?>(null) }
    var spawnTarget by remember { mutableStateOf<PaneEntry?>(null) }
    var showCreateCrew by remember { mutableStateOf(false) }
    // Edit mode, toggled from the header. It swaps the edit glyph for done and, through PaneGrid,
    // lets crew sections show the add-agents card.
    var showAll by remember { mutableStateOf(false) }
    // Project whose crew picker is open. It is set from the create-crew sheet and cleared when the
    // picker closes.
    var crewPickerProject by remember { mutableStateOf<String?>(null) }

    // getHiddenPaneIds is a plain read, not a flow. Keying on revision and the pane list is what
    // makes it run again after hide or unhide, and after new panes arrive.
    val hiddenIds = remember(revision, state.panes) { hiddenStore.getHiddenPaneIds() }
    // Re-partitioned only when the pane list or the hidden id set changes. The meaningful, stale
    // and hidden lists it exposes feed everything below.
    val partition = remember(state.panes, hiddenIds) { partitionPanes(state.panes, hiddenIds) }
    // Keyed only on revision, so touchPane in onConnect does not change this snapshot until a
    // hide, unhide or rename bumps revision.
    val mruSnapshot = remember(revision) { mruStore.snapshot() }

    // Without a sessions store an empty board is collected, so every pane below gets no crew role,
    // rank or project index.
    val crewBoard by (sessionsStore?.board ?: MutableStateFlow(emptyList<SessionRow>())).collectAsState()
    // Recomputed whenever the board emits; groupedCrewsByProject is read from the store at that
    // moment.
    val crewGroups = remember(crewBoard) { sessionsStore?.groupedCrewsByProject ?: emptyList() }
    // Role of every pane that belongs to a crew.
    val crewRoles = buildMap {
        for (group in crewGroups) {
            val manager = group.manager
            if (manager != null) {
                // A later put for the same pane id wins. A pane that also appears as a coworker,
                // or in a later group, ends up with that later role.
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
            // Ranks restart at zero for each group. Example: manager m with coworkers a and b
            // gives m=0, a=1, b=2; a group without a manager gives a=0, b=1.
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
            // All panes of one group share that group's index. With a project order store the
            // groups are reordered first; without one they keep the order groupedCrewsByProject
            // returned. These maps are rebuilt on every recomposition, but remember compares keys
            // by equality, so a map with unchanged contents does not invalidate the sections
            // below.
            if (manager != null) {
                put(manager.paneId, index)
            }
            for (row in group.coworkers) {
                put(row.paneId, index)
            }
        }
    }

    // When shouldPromoteStalePanesToPrimary returns true for these two counts, the stale panes
    // become the main list. The stale group is then left empty, so the collapsible stale header is
    // not drawn.
    val promoteStale = shouldPromoteStalePanesToPrimary(partition.meaningful.size, partition.stale.size)
    val primaryPanes = if (promoteStale) partition.stale else partition.meaningful
    val stalePanes = if (promoteStale) emptyList() else partition.stale
    // orderStore.apply arranges the primary panes in the stored order; revision in the key
    // re-applies it after mutations.
    val orderedPanes = remember(primaryPanes, revision) { orderStore.apply(primaryPanes) }
    // Grouping also filters by query. hasCustomOrder and the MRU snapshot are read when the block
    // runs, but only the listed keys make it run again.
    val sections = remember(orderedPanes, query, revision, crewRanks, projectIndex) {
        groupedPaneSections(orderedPanes, query, orderStore.hasCustomOrder, mruSnapshot, crewRanks, projectIndex)
    }
    // The stale panes go through the same grouping call, so their sections follow the same
    // grouping and sort rules as the primary ones.
    val staleSections = remember(stalePanes, query, revision, crewRanks, projectIndex) {
        groupedPaneSections(stalePanes, query, orderStore.hasCustomOrder, mruSnapshot, crewRanks, projectIndex)
    }
    // Shared by the anchor effect below, which reads the layout info and scrolls, and by PaneGrid,
    // which renders into it.
    val gridState = rememberLazyGridState()

    // Scopes the values used only for scroll anchoring.
    run {
        val lastOpenedPaneId by (sessionsStore?.lastOpenedPaneId ?: MutableStateFlow<String?>(null)).collectAsState()
        val hasLoadedOnce by (sessionsStore?.hasLoadedOnce ?: MutableStateFlow(false)).collectAsState()
        // The board is collected again here for the existsElsewhere check.
        val board by (sessionsStore?.board ?: MutableStateFlow(emptyList<SessionRow>())).collectAsState()
        // Pane ids in display order across all sections. PaneListAnchor.decide returns positions
        // into this list.
        val paneOrder = remember(sections) { sections.flatMap { section -> section.panes.map { it.paneId } } }
        // Grid item index of each pane; every section header takes one slot before its panes.
        val gridIndexForPanePosition = remember(sections) {
            val indices = mutableListOf<Int>()
            var gridIndex = 0
            for (section in sections) {
                // This increment is the header slot. Example: section A with two panes and section
                // B with one put headers at 0 and 3, so the list is [1, 2, 4].
                gridIndex++
                repeat(section.panes.size) {
                    indices.add(gridIndex)
                    gridIndex++
                }
            }
            indices
        }
        // True only when there is a last opened pane and the crew board has a row with that pane
        // id.
        val existsElsewhere = remember(board, lastOpenedPaneId) {
            lastOpenedPaneId != null && board.any { it.paneId == lastOpenedPaneId }
        }
        // A change to any key cancels the running effect, including a pending wait or scroll, and
        // starts it again.
        LaunchedEffect(paneOrder, lastOpenedPaneId, hasLoadedOnce, existsElsewhere) {
            // Wait up to ~30 frames for the grid to lay out its first items.
            var attempts = 0
            // The wait ends early once any item is laid out. After 30 tries of 16 ms, about 480
            // ms, it carries on regardless.
            while (gridState.layoutInfo.totalItemsCount == 0 && attempts < 30) {
                delay(16L)
                attempts++
            }
            val visibleItems = gridState.layoutInfo.visibleItemsInfo
            val firstVisible = visibleItems.firstOrNull()?.index ?: 0
            // With nothing visible, 0 and -1 describe an empty visible range.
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
                    // action.index is a position in paneOrder. getOrNull turns it into a grid
                    // index and skips the scroll when the position falls outside the list.
                    val gridIndex = gridIndexForPanePosition.getOrNull(action.index)
                    if (gridIndex != null) {
                        gridState.animateScrollToItem(gridIndex)
                    }
                }
                // Clears the stored last opened pane; with no sessions store nothing happens.
                PaneListAnchor.Action.Clear -> sessionsStore?.clearLastOpenedPane()
                // Both of these keep the current scroll position.
                PaneListAnchor.Action.SoftKeep, PaneListAnchor.Action.None -> Unit
            }
        }
    }

    // Panes with no reported status show as idle.
    fun statusOf(pane: PaneEntry): PaneStatus = statuses[pane.paneId] ?: PaneStatus.Idle

    // Callbacks for one card. Connecting records the pane in the MRU store before handing it to
    // onConnect. Hiding writes to the hidden store and bumps revision, so hiddenIds and the
    // partition are rebuilt. Rename, kill and spawn only set a target, which opens the matching
    // dialog.
    fun cardActions(pane: PaneEntry): PaneCardActions = PaneCardActions(
        onConnect = {
            mruStore.touchPane(pane.paneId)
            onConnect(pane)
        },
        onRename = { renameTarget = pane },
        onHide = {
            hiddenStore.hide(pane.paneId)
            revision++
        },
        onKill = { killTarget = pane },
        onSpawnAgent = { spawnTarget = pane },
    )

    Box(modifier = modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The count is the meaningful pane count, even when stale panes are promoted. showAll
            // is both the edit flag shown here and what the edit button toggles.
            Header(
                partition.meaningful.size,
                state.connectedMachineName,
                daemonStore.hasMultiple,
                daemonStore.activeDaemon?.machineName,
                { showDaemonPicker = true },
                { showCreateCrew = true },
                showAll,
                { showAll = !showAll },
                latencyStore,
            )
            // Reduces seven flags to one content state; each branch below draws a single panel or
            // the grid.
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
                    // Error panel. The positional arguments leave out the action icon and the
                    // second button and mark it retryable. Retry restarts loading against the
                    // active routing daemon.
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
                    // Offline panel. It uses the same retry path as the error panel. The
                    // iconContent spacer takes the place of the warning icon, and the title uses
                    // the primary text color instead of the accent.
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
                    // The text switches between reconnecting and loading according to the store's
                    // reconnecting flag.
                    PaneLoadingPanel(state.isDaemonReconnecting)
                }
                PanePickerContentState.EMPTY_CREATE -> {
                    // Empty panel, not retryable. The main button sets the create-crew flag, but
                    // the sheet only appears when the crew callbacks were supplied. The second
                    // button runs a suspending refresh in the screen scope.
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
                        { scope.launch { paneStore.refresh() } },
                    )
                }
                PanePickerContentState.GRID -> {
                    // The positional arguments map to PaneGrid's differently named parameters:
                    // staleSections to pinnedSections, stale count to count, hidden panes to
                    // panes, showHidden to showSections, showStale to selectable, hidden toggle to
                    // onPrimaryAction, stale toggle to onSecondaryAction, unhide to onPaneAction,
                    // add agents to onSectionToggle, and showAll to reorderable.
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
                            // Unhiding bumps revision, so the hidden id set is read again and the
                            // pane leaves the hidden group.
                            hiddenStore.unhide(it.paneId)
                            revision++
                        },
                        { section ->
                            scope.launch {
                                // Runs in the screen scope. A failure reported through the
                                // callback opens the action error dialog.
                                addAgentsToSection(section, crewActions, daemonStore, actions, paneStore) { error ->
                                    actionError = error
                                }
                            }
                        },
                        showAll,
                    )
                }
            }
        }
    }

    if (showDaemonPicker) {
        // Selecting a daemon restarts pane loading. start is given the routing id as read after
        // select has run.
        DaemonPicker(
            daemons,
            activeDaemonId,
            { id ->
                daemonStore.select(id)
                paneStore.start(scope, daemonStore.activeRoutingDaemonId)
            },
            { showDaemonPicker = false },
        )
    }

    // Prefilled with the custom name, or with the pane's cleaned label when none is set.
    renameTarget?.let { target ->
        RenameDialog(
            nameStore.customName(target.paneId) ?: target.cleanLabel(90),
            { name ->
                nameStore.setName(name, target.paneId)
                // Bumping revision invalidates the revision-keyed snapshots, so order and sections
                // are rebuilt after the rename.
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
                // The dialog is closed before the spawn starts, so it is not shown while the call
                // runs.
                scope.launch {
                    // A refused spawn (demo mode is read-only) ends in the error dialog.
                    runCatching { spawnAgentAndRefresh(actions, target, agentName, paneStore) }
                        .onFailure { actionError = it.message }
                }
            },
            { spawnTarget = null },
        )
    }

    // Composed only while the flag is set and both crew callbacks exist.
    if (showCreateCrew && crewActions != null && onCreateCrew != null) {
        CreateCrewSheet(
            crewActions,
            crewProject,
            { project, count, backend ->
                showCreateCrew = false
                // The sheet closes first, then the project, count and backend go to the caller.
                onCreateCrew(project, count, backend)
            },
            { project ->
                showCreateCrew = false
                // The second callback swaps the sheet for the crew picker of that project.
                crewPickerProject = project
            },
            { showCreateCrew = false },
            paneActions = actions,
            daemonId = daemonStore.activeRoutingDaemonId,
            machineName = daemonStore.activeDaemon?.machineName,
        )
    }

    crewPickerProject?.let { project ->
        if (sessionsStore != null) {
            // Needs the sessions store; without one, crewPickerProject stays set but nothing is
            // shown.
            SelectCrewScreen(
                project,
                sessionsStore,
                { crewPickerProject = null },
                {
                    crewPickerProject = null
                    // Leaving the picker through its second callback also refreshes the pane list.
                    scope.launch { paneStore.refresh() }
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
                // The kill target is cleared before the launch, so the confirm dialog is gone
                // while the kill runs. killPaneWithForceCheck may set forceKillTarget and
                // forceKillMessage, which opens the force-kill dialog below, or report through
                // actionError. A thrown exception also ends in actionError.
                killTarget = null
                scope.launch {
                    // A kill that needs force offers a force kill with the daemon's warning and
                    // force key.
                    runCatching {
                        killPaneWithForceCheck(
                            actions,
                            target,
                            { forceKillTarget = it },
                            { forceKillMessage = it },
                            { actionError = it },
                        )
                    }.onFailure { actionError = it.message }
                }
            },
            { killTarget = null },
        )
    }

    // The pair's second value goes to killPaneWithKey unchanged. The message falls back to the
    // generic force-kill text when forceKillMessage is null.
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
                    // Errors from the keyed kill arrive through the callback and open the action
                    // error dialog.
                    killPaneWithKey(actions, target, reason) { actionError = it }
                }
            },
            { forceKillTarget = null },
        )
    }

    // Error dialog with no dismiss button and a non-destructive confirm; confirming and dismissing
    // both clear actionError.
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

/**
 * This helper and those after it each read or write a single Compose state value and do nothing
 * else.
 */
private fun getHideVersion(state: MutableIntState): Int = state.intValue

private fun getFirstToggle(state: MutableState<Boolean>): Boolean = state.value

private fun setFirstToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSecondToggle(state: MutableState<Boolean>): Boolean = state.value

private fun setSecondToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getThirdToggle(state: MutableState<Boolean>): Boolean = state.value

private fun setThirdToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getRenameTarget(state: MutableState<PaneEntry?>): PaneEntry? = state.value

private fun getMoveTarget(state: MutableState<PaneEntry?>): PaneEntry? = state.value

private fun getPendingAction(state: MutableState<Pair<PaneEntry, String>?>): Pair<PaneEntry, String>? = state.value

private fun getFirstText(state: MutableState<String?>): String? = state.value

private fun getSecondText(state: MutableState<String?>): String? = state.value

private fun getDuplicateTarget(state: MutableState<PaneEntry?>): PaneEntry? = state.value

private fun getShowCreateDialog(state: MutableState<Boolean>): Boolean = state.value

private fun setShowCreateDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getFourthToggle(state: MutableState<Boolean>): Boolean = state.value

private fun setFourthToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getErrorMessage(state: MutableState<String?>): String? = state.value

// Panes without a reported status count as idle.
private fun statusOf(statuses: State<Map<String, PaneStatus>>, entry: PaneEntry): PaneStatus =
    statuses.value[entry.paneId] ?: PaneStatus.Idle

// Per-card callbacks: pick, rename, hide, move, duplicate.
private fun cardActions(
    mruStore: PaneMRUStore,
    onPick: (PaneEntry) -> Unit,
    paneStoreState: State<PaneStore.State>,
    renameTarget: MutableState<PaneEntry?>,
    hiddenPaneStore: HiddenPaneStore,
    hideVersion: MutableIntState,
    moveTarget: MutableState<PaneEntry?>,
    duplicateTarget: MutableState<PaneEntry?>,
    entry: PaneEntry,
): PaneCardActions = PaneCardActions(
    {
        // The pane's group is touched before the pane itself, with the group key worked out
        // against the whole current pane list; only then does onPick run.
        mruStore.touchGroup(effectivePaneGroupKey(entry, paneStoreState.value.panes))
        mruStore.touchPane(entry.paneId)
        onPick(entry)
    },
    { renameTarget.value = entry },
    {
        hiddenPaneStore.hide(entry.paneId)
        // Increments the shared counter so that anything keyed on it reads the hidden ids again.
        hideVersion.intValue = getHideVersion(hideVersion) + 1
    },
    { moveTarget.value = entry },
    { duplicateTarget.value = entry },
)

/**
 * Starts pane loading against the active routing daemon.
 */
private fun startFromDaemon(paneStore: PaneStore, coroutineScope: kotlinx.coroutines.CoroutineScope, daemonStore: DaemonStore) {
    paneStore.start(coroutineScope, daemonStore.activeRoutingDaemonId)
}

/**
 * Makes the same start call as startFromDaemon.
 */
private fun retryStartFromDaemon(paneStore: PaneStore, coroutineScope: kotlinx.coroutines.CoroutineScope, daemonStore: DaemonStore) {
    paneStore.start(coroutineScope, daemonStore.activeRoutingDaemonId)
}

/**
 * Refreshes in a new coroutine; the caller does not wait for it.
 */
private fun launchAsync(paneStore: PaneStore, coroutineScope: kotlinx.coroutines.CoroutineScope) {
    coroutineScope.launch { refreshPanes(paneStore) }
}

/**
 * Same three steps as the screen's rename confirm: save the name, bump the counter, and close the
 * dialog by clearing its target.
 */
private fun renameName(renameStore: PaneNameStore, renameTarget: PaneEntry, hideVersion: androidx.compose.runtime.MutableIntState, renameTargetState: androidx.compose.runtime.MutableState<PaneEntry?>, name: String) {
    renameStore.setName(name, renameTarget.paneId)
    hideVersion.intValue = getHideVersion(hideVersion) + 1
    renameTargetState.value = null
}

private fun createPane(coroutineScope: kotlinx.coroutines.CoroutineScope, duplicateTarget: androidx.compose.runtime.MutableState<PaneEntry?>, paneActions: PaneActions, entry: PaneEntry, model: String, paneStore: PaneStore) {
    // Cleared first so the dialog closes before the spawn coroutine starts.
    duplicateTarget.value = null
    coroutineScope.launch { spawnAgentAndRefresh(paneActions, entry, model, paneStore) }
}

private fun onShowCreateHere(onCreate: (String, Int, String) -> Unit, showCreateDialog: androidx.compose.runtime.MutableState<Boolean>, project: String, index: Int, agent: String) {
    // Hides the dialog before forwarding the chosen project, index and agent.
    setShowCreateDialog(showCreateDialog, false)
    onCreate(project, index, agent)
}

private fun resetError(coroutineScope: kotlinx.coroutines.CoroutineScope, errorMessage: androidx.compose.runtime.MutableState<String?>, paneStore: PaneStore) {
    // Clears the error first, then refreshes without waiting.
    errorMessage.value = null
    coroutineScope.launch { refreshPanes(paneStore) }
}

private fun confirmPendingAction(coroutineScope: CoroutineScope, pendingAction: MutableState<Pair<PaneEntry, String>?>, paneActions: PaneActions, entry: PaneEntry, value: String, resultState: MutableState<String?>) {
    // The pending pair is cleared before the kill runs. The entry and value arrive as separate
    // arguments, so clearing the state does not lose them. Errors are written to resultState.
    pendingAction.value = null
    coroutineScope.launch { killPaneWithKey(paneActions, entry, value) { resultState.value = it } }
}

@Composable
fun SpawnAgentDialog(
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Only the CLAUDE options are listed. Each row hands back the option's value, not its label.
    val models = AgentModelCatalog.options(CrewAgentKind.CLAUDE)
    TermioSheet(stringResource(R.string.spawn_model_title), true, onDismiss) {
        Column(modifier = Modifier.testTagId("spawn-model-dialog")) {
            Text(
                stringResource(R.string.spawn_model_subtitle),
                style = TermioType.bodySm.copy(color = TermioTokens.fgSecondary),
            )
            Spacer(Modifier.height(TermioSpacing.md))
            models.forEachIndexed { index, model ->
                if (index > 0) TermioListDivider()
                // remember inside the loop is tied to the row's position, so each row keeps its
                // own interaction source across recompositions, and pressing a row tints only that
                // row.
                val pressed = remember { MutableInteractionSource() }
                val isDown = pressed.collectIsPressedAsState()
                // At least 44 dp tall. The sunken background while pressed replaces the ripple
                // that indication = null turns off.
                Text(
                    model.label,
                    style = TermioType.headingSm.copy(color = TermioTokens.fgPrimary),
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .background(if (isDown.value) TermioTokens.bgSunken else Color.Transparent)
                        .clickable(interactionSource = pressed, indication = null) { onPick(model.value) }
                        .padding(vertical = TermioSpacing.sm)
                        .testTagId("spawn-model-${model.value}"),
                )
            }
        }
    }
}

// Header row of the pane picker: the title, the optional pane count, the edit and add
// actions, and the daemon chip or connected machine name.
@Composable
private fun Header(
    count: Int,
    name: String?,
    showDaemon: Boolean,
    daemonLabel: String?,
    onDaemonClick: () -> Unit,
    onAddClick: () -> Unit,
    editing: Boolean,
    onEditClick: () -> Unit,
    latencyStore: LatencyStore?,
) {
    val colors = TermioTokens
    // Read here: the border is drawn in drawBehind, outside composition.
    val chipBorder = colors.borderSoft
    Row(
        modifier =
        Modifier
            .fillMaxWidth()
            .padding(horizontal = TermioSpacing.lg)
            .padding(top = TermioSpacing.md),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.panes_switch),
            modifier = Modifier.testTagId("panes-header-title"),
            style = TermioType.headingSm.copy(color = colors.fgPrimary),
        )
        // The count text is only shown for a positive count.
        if (count > 0) {
            Spacer(Modifier.width(TermioSpacing.sm))
            Text(
                stringResource(R.string.pane_parenthesized_count, count),
                style = TermioType.bodySm.copy(color = colors.fgSecondary),
            )
        }
        Spacer(Modifier.weight(1f))
        // One button serves as both edit and done: its glyph, label and test tag all follow
        // editing.
        PaneHeaderAction(
            if (editing) PaneHeaderGlyph.DONE else PaneHeaderGlyph.EDIT,
            stringResource(if (editing) R.string.action_done else R.string.action_edit),
            colors.accent,
            if (editing) "panes-header-done" else "panes-header-edit",
            "panes-header-edit-glyph",
            onEditClick,
        )
        PaneHeaderAction(
            PaneHeaderGlyph.ADD,
            stringResource(R.string.pane_create_a11y),
            colors.accent,
            "create-agent-picker",
            "panes-header-add-glyph",
            onAddClick,
        )
        Spacer(Modifier.width(TermioSpacing.sm))
        if (showDaemon) {
            // Falls back to a fixed string resource when the active daemon has no machine name.
            val label = daemonLabel ?: stringResource(R.string.pane_mac)
            Text(
                text = label,
                modifier =
                Modifier
                    .clip(RoundedCornerShape(TermioRadius.xl))
                    .drawBehind {
                        // A 0.5 dp hairline around the clipped pill, drawn with the same corner
                        // radius as the clip.
                        drawRoundRect(
                            color = chipBorder,
                            cornerRadius = CornerRadius(TermioRadius.xl.toPx()),
                            style = Stroke(width = 0.5.dp.toPx()),
                        )
                    }
                    .clickable { onDaemonClick() }
                    .padding(horizontal = TermioSpacing.sm, vertical = TermioSpacing.xs)
                    .testTagId("daemon-chip"),
                style = TermioType.bodySm.copy(color = colors.accent),
            )
        } else {
            // Just the machine display name; hidden when unknown.
            if (!name.isNullOrEmpty()) {
                Text(
                    text = name,
                    modifier = Modifier.testTagId("connected-machine-name"),
                    maxLines = 1,
                    style = TermioType.bodySm.copy(color = colors.fgSecondary),
                )
            }
        }
        // Beside the Mac's name; the badge itself stays hidden while Settings' latency switch is off.
        latencyStore?.let {
            Spacer(Modifier.width(TermioSpacing.xs))
            LatencyBadge(it, Modifier.testTagId("latency-badge"))
        }
    }
}

// Header action button that draws its glyph on a 24-unit grid canvas.
@Composable
private fun PaneHeaderAction(
    glyph: PaneHeaderGlyph,
    contentDescription: String,
    color: Color,
    boxTestTag: String,
    iconTestTag: String,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(TermioTouch.minTarget)
            .clickable(onClick = onClick)
            .testTagId(boxTestTag),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(
            modifier = Modifier
                .then(if (glyph == PaneHeaderGlyph.ADD) Modifier else Modifier.offset(x = TermioSpacing.sm))
                .size(TermioSpacing.xl)
                .semantics { this.contentDescription = contentDescription }
                .testTagId(iconTestTag),
        ) {
            // Glyph coordinates live in a 24-unit box scaled to the canvas width, and strokes are
            // two units wide. Example: a 48 px canvas gives a unit of 2 px, a 4 px stroke, and a
            // plus running from 10 px to 38 px.
            val unit = size.width / 24f
            val stroke = unit * 2f
            when (glyph) {
                PaneHeaderGlyph.EDIT -> {
                    // Closed five-point outline, stroked with round caps and joins so its corners
                    // stay smooth at any scale.
                    drawPath(
                        path = Path().apply {
                            moveTo(5f * unit, 19f * unit)
                            lineTo(6f * unit, 14f * unit)
                            lineTo(15f * unit, 5f * unit)
                            lineTo(19f * unit, 9f * unit)
                            lineTo(10f * unit, 18f * unit)
                            close()
                        },
                        color = color,
                        style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round),
                    )
                    // A line parallel to the outline's edge from (15,5) to (19,9), set inside the
                    // shape.
                    drawLine(
                        color = color,
                        start = scaledOffset(unit, 13f, 7f),
                        end = scaledOffset(unit, 17f, 11f),
                        strokeWidth = stroke,
                        cap = StrokeCap.Round,
                    )
                }

                PaneHeaderGlyph.ADD -> {
                    // Horizontal and vertical strokes crossing at the center point (12,12).
                    drawLine(
                        color = color,
                        start = scaledOffset(unit, 5f, 12f),
                        end = scaledOffset(unit, 19f, 12f),
                        strokeWidth = stroke,
                        cap = StrokeCap.Round,
                    )
                    drawLine(
                        color = color,
                        start = scaledOffset(unit, 12f, 5f),
                        end = scaledOffset(unit, 12f, 19f),
                        strokeWidth = stroke,
                        cap = StrokeCap.Round,
                    )
                }

                PaneHeaderGlyph.DONE -> {
                    // Two strokes meeting at (10,17) form a check mark, with the shorter one on
                    // the left.
                    drawLine(
                        color = color,
                        start = scaledOffset(unit, 5f, 12f),
                        end = scaledOffset(unit, 10f, 17f),
                        strokeWidth = stroke,
                        cap = StrokeCap.Round,
                    )
                    drawLine(
                        color = color,
                        start = scaledOffset(unit, 10f, 17f),
                        end = scaledOffset(unit, 19f, 7f),
                        strokeWidth = stroke,
                        cap = StrokeCap.Round,
                    )
                }
            }
        }
    }
}

/**
 * Maps grid coordinates to pixels; (5,12) with a unit of 2 gives (10,24).
 */
private fun scaledOffset(unit: Float, x: Float, y: Float): Offset = Offset(x * unit, y * unit)

/** Grid content: each section's header and panes, then the stale and hidden pane groups. */
private fun LazyGridScope.paneGridContent(
    sections: List<PaneSection>,
    showGrouping: Boolean,
    staleCount: Int,
    showStale: Boolean,
    staleSections: List<PaneSection>,
    hiddenPanes: List<PaneEntry>,
    showHidden: Boolean,
    statusOf: (PaneEntry) -> PaneStatus,
    labelOf: (PaneEntry) -> String?,
    actionsOf: (PaneEntry) -> PaneCardActions,
    roleOf: (PaneEntry) -> CrewPaneRole,
    onAddGroupAgents: (PaneSection) -> Unit,
    onToggleStale: () -> Unit,
    onToggleHidden: () -> Unit,
    onHiddenPaneClick: (PaneEntry) -> Unit,
) {
    for (section in sections) {
        // Each section starts with a full-width header, the slot that gridIndexForPanePosition
        // counts before the section's panes.
        fullWidth { SectionHeader(section.label, section.panes.size) }
        // Pane ids serve as keys. Keys must be unique across the whole grid, which is why the
        // stale and hidden items below prefix theirs.
        items(
            section.panes,
            key = { it.paneId },
            span = { GridItemSpan(1) },
        ) { pane ->
            PaneCard(
                pane = pane,
                status = statusOf(pane),
                label = labelOf(pane),
                selected = false,
                actions = actionsOf(pane),
                role = roleOf(pane),
            )
        }
        // Crew-keyed sections get an add-agents card at their end.
        val crewKeyed = section.kind == PaneSectionKind.AGENT_GROUP ||
            (section.kind == PaneSectionKind.AGENT_TEAM && section.key.startsWith("crew:"))
        // Only in edit mode: showGrouping carries showAll from the screen through PaneGrid.
        if (showGrouping && crewKeyed) {
            fullWidth { AddGroupAgentsCard { onAddGroupAgents(section) } }
        }
    }
    // The stale header shows whenever there are stale panes; their sections follow only while the
    // group is expanded.
    if (staleCount > 0) {
        fullWidth {
            CollapsibleHeader(stringResource(R.string.section_stale), staleCount, showStale, onToggleStale, "stale-header")
        }
        if (showStale) {
            for (section in staleSections) {
                fullWidth { SectionHeader(section.label, section.panes.size) }
                items(
                    section.panes,
                    key = { "stale-${it.paneId}" },
                    span = { GridItemSpan(1) },
                ) { pane ->
                    PaneCard(
                        pane = pane,
                        status = statusOf(pane),
                        label = labelOf(pane),
                        selected = false,
                        actions = actionsOf(pane),
                        role = roleOf(pane),
                    )
                }
            }
        }
    }
    if (hiddenPanes.isNotEmpty()) {
        fullWidth {
            CollapsibleHeader(stringResource(R.string.section_hidden), hiddenPanes.size, showHidden, onToggleHidden, "hidden-header")
        }
        if (showHidden) {
            // Hidden panes span both columns of the fixed two-column grid and render as rows whose
            // action unhides the pane.
            items(
                hiddenPanes,
                key = { "hidden-${it.paneId}" },
                span = { GridItemSpan(2) },
            ) { pane ->
                PaneRow(pane, statusOf(pane), labelOf(pane), stringResource(R.string.pane_unhide), { onHiddenPaneClick(pane) })
            }
        }
    }
}

/** Adds an item spanning the whole grid line. */
private fun LazyGridScope.fullWidth(content: @Composable () -> Unit) {
    // maxLineSpan is the line's full column count, which is two in PaneGrid.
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
        padding = TermioSpacing.md,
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
            // merge gives TermioType.body's own set values precedence, so this color and weight
            // only fill what body leaves unset.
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
 * Title on the left and the pane count in parentheses, pushed to the right edge by the weighted
 * spacer.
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
        Spacer(Modifier.weight(1f))
        Text(
            "(${stringResource(R.string.panes_count, count)})",
            style = TermioType.caption.copy(color = TermioTokens.fgMuted),
        )
    }
}

// Clickable section header: title, item count and an expand/collapse arrow.
// The background darkens while the header is pressed.
@Composable
internal fun CollapsibleHeader(
    title: String,
    count: Int,
    expanded: Boolean,
    onToggle: () -> Unit,
    testTag: String,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Pressed feedback is this background only, since the clickable below sets indication to null.
    val bg = if (pressed) TermioTokens.bgSunken() else Color.Transparent
    Row(Modifier
        .fillMaxWidth()
        .background(bg)
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = { onToggle() },
        )
        .padding(horizontal = TermioSpacing.xs, vertical = TermioSpacing.sm)
        .testTagId(testTag),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, style = TermioType.headingSm.copy(color = TermioTokens.fgPrimary()))
        Spacer(Modifier.width(TermioSpacing.sm))
        Text(
            stringResource(R.string.pane_parenthesized_count, count),
            style = TermioType.bodySm.copy(color = TermioTokens.fgMuted()),
        )
        Spacer(Modifier.weight(1f))
        // The arrow points up while expanded; its description names the action a tap would take.
        Icon(
            if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
            contentDescription = stringResource(if (expanded) R.string.pane_collapse else R.string.pane_expand),
            tint = TermioTokens.fgMuted(),
        )
    }
}

@Composable
private fun PaneLoadingPanel(reconnecting: Boolean) {
    Box(
        Modifier
            .fillMaxSize()
            .testTagId("panesLoadingSpinner"),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(color = TermioTokens.accent(), strokeWidth = 2.dp)
            Spacer(Modifier.height(TermioSpacing.md))
            Text(
                stringResource(if (reconnecting) R.string.panes_reconnecting else R.string.panes_loading),
                style = TermioType.bodySm.copy(color = TermioTokens.fgSecondary()),
            )
        }
    }
}

// Centered state panel: an icon, title, subtitle and an action button, plus an
// optional second button. When retryable, the action shows a retrying state.
@Composable
fun PaneStatePanel(
    icon: ImageVector,
    title: String,
    subtitle: String,
    actionLabel: String,
    onAction: () -> Unit,
    contentColor: androidx.compose.ui.graphics.Color,
    testTag: String,
    actionIcon: ImageVector? = Icons.Filled.Refresh,
    refreshLabel: String? = null,
    onRefresh: (() -> Unit)? = null,
    retryable: Boolean = false,
    titleColor: androidx.compose.ui.graphics.Color? = null,
    iconContent: (@Composable () -> Unit)? = null,
) {
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // True only while a retryable action runs in its coroutine. While true it swaps the label,
    // shows the spinner and disables both buttons.
    var retrying by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier.fillMaxSize().padding(TermioSpacing.xxl).testTagId(testTag),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // When given, iconContent replaces the icon entirely.
            if (iconContent != null) {
                iconContent()
            } else {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    tint = contentColor,
                )
            }
            Spacer(Modifier.height(TermioSpacing.lg))
            Text(text = title, style = TermioType.headingMd.copy(color = titleColor ?: contentColor))
            Spacer(Modifier.height(TermioSpacing.sm))
            Text(text = subtitle, style = TermioType.bodySm.copy(color = TermioTokens.fgSecondary()))
            Spacer(Modifier.height(TermioSpacing.xl))
            StatePanelActionButton(
                label = if (retryable && retrying) stringResource(R.string.action_retrying) else actionLabel,
                leadingIcon = actionIcon,
                onClick = remember<() -> Unit>(onAction, retryable, scope) {
                    {
                        if (retryable) {
                            scope.launch {
                                retrying = true
                                try {
                                    onAction()
                                } finally {
                                    // Runs even if onAction throws, so the button never stays
                                    // stuck in the retrying state.
                                    retrying = false
                                }
                            }
                        } else {
                            onAction()
                        }
                    }
                },
                showSpinner = retryable && retrying,
                disabled = retryable && retrying,
            )
            // The second button needs both its label and its callback.
            if (refreshLabel != null && onRefresh != null) {
                Spacer(Modifier.height(TermioSpacing.sm))
                StatePanelActionButton(
                    label = refreshLabel,
                    leadingIcon = Icons.Filled.Refresh,
                    onClick = onRefresh,
                    disabled = retryable && retrying,
                )
            }
        }
    }
}

// Retries right away, or from a coroutine when busy.
private fun handlePaneRetryClick(
    normalizedBusy: Boolean,
    onRetry: () -> Unit,
    scope: CoroutineScope,
    isPaneRefreshing: MutableState<Boolean>,
) {
    if (!normalizedBusy) {
        onRetry()
    } else {
        scope.launch {
            // The flag is set inside the coroutine and reset in finally, even if onRetry throws.
            isPaneRefreshing.value = true
            try {
                onRetry()
            } finally {
                isPaneRefreshing.value = false
            }
        }
    }
}

@Composable
private fun StatePanelActionButton(
    label: String,
    leadingIcon: ImageVector?,
    onClick: () -> Unit,
    showSpinner: Boolean = false,
    disabled: Boolean = false,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // Showing the spinner blocks clicks even when disabled is false.
    val enabled = !disabled && !showSpinner
    val containerColor =
        if (isPressed && enabled) TermioTokens.bgSunken else TermioTokens.bgElevated

    Row(
        modifier = Modifier
            .alpha(if (disabled && !showSpinner) 0.38f else 1f)
            .clip(RoundedCornerShape(TermioRadius.sm))
            .background(containerColor)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .padding(horizontal = TermioSpacing.lg, vertical = TermioSpacing.sm),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner takes the icon's place. The spacer after it is added even when neither is
        // shown.
        if (showSpinner) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp).testTagId("panes-retry-spinner"),
                color = TermioTokens.fgPrimary,
                strokeWidth = 2.dp,
            )
        } else if (leadingIcon != null) {
            Icon(
                imageVector = leadingIcon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = TermioTokens.fgPrimary,
            )
        }
        Spacer(modifier = Modifier.width(TermioSpacing.sm))
        Text(
            text = label,
            style = TermioType.headingSm.copy(color = TermioTokens.fgPrimary),
        )
    }
}

@Composable
private fun RenameDialog(
    initialText: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Remembered without keys, so the text is seeded once from initialText; a later initialText
    // while the sheet is open does not reset it.
    val textState = remember { mutableStateOf(initialText) }
    TermioSheet(
        title = stringResource(R.string.pane_rename_title),
        visible = true,
        onDismiss = onDismiss
    ) {
        Column {
            TermioField(
                value = renameText(textState),
                onValueChange = { setRenameText(textState, it) },
                placeholder = stringResource(R.string.pane_rename_title),
                modifier = Modifier.testTagId("pane-rename-field")
            )
            Spacer(Modifier.height(TermioSpacing.md))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End
            ) {
                val interactionSource = remember { MutableInteractionSource() }
                val isPressed by interactionSource.collectIsPressedAsState()
                // Save sends the text exactly as typed. Dismissing through the sheet leaves the
                // name unchanged.
                Text(
                    text = stringResource(R.string.action_save),
                    style = TermioType.headingSm.copy(color = TermioTokens.accent),
                    modifier = Modifier
                        .clip(RoundedCornerShape(TermioRadius.sm))
                        // Soft accent fill while pressed, in place of a ripple
                        .background(if (isPressed) TermioTokens.accentSoft else Color.Transparent)
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = { onConfirm(renameText(textState)) }
                        )
                        .padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.sm)
                )
            }
        }
    }
}

@Composable
private fun ConfirmDialog(
    title: String,
    message: String,
    confirmText: String,
    dismissText: String?,
    destructive: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // Always visible while composed; callers show or hide it by composing it or not. A null
    // dismissText passes straight through to TermioAlert.
    TermioAlert(
        title = title,
        visible = true,
        message = message,
        confirmLabel = confirmText,
        dismissLabel = dismissText,
        destructive = destructive,
        onConfirm = onConfirm,
        onDismiss = onDismiss
    )
}

private fun storeStateValue(state: State<PaneStore.State>): PaneStore.State = state.value

private fun renameText(state: MutableState<String>): String = state.value

private fun statusMap(state: State<Map<String, PaneStatus>>): Map<String, PaneStatus> = state.value

private fun daemonList(state: State<List<DaemonEntry>>): List<DaemonEntry> = state.value

private fun integerValue(state: State<Int?>): Int? = state.value

private fun isFlagSet(state: State<Boolean>): Boolean = state.value

private fun isOtherFlagSet(state: State<Boolean>): Boolean = state.value

private fun setIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setSelectedEntry(state: MutableState<PaneEntry?>, value: PaneEntry) {
    state.value = value
}

private fun setPendingEntry(state: MutableState<PaneEntry?>, value: PaneEntry?) {
    state.value = value
}

internal fun setPendingPair(state: MutableState<Pair<PaneEntry, String>?>, value: Pair<PaneEntry, String>?) {
    state.value = value
}

internal fun setDraftText(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setSearchText(state: MutableState<String>, value: String) {
    state.value = value
}

// State accessors used by the picker screen, the collapsible header, the state panel
// action button and the rename dialog.
private fun setPickedEntry(state: MutableState<PaneEntry?>, entry: PaneEntry?) {
    state.value = entry
}

private fun sessionRows(state: State<List<SessionRow>>): List<SessionRow> =
    state.value

private fun groupText(state: State<String>): String =
    state.value

private fun groupFlag(state: State<Boolean>): Boolean =
    state.value

private fun groupSessionRows(state: State<List<SessionRow>>): List<SessionRow> =
    state.value

private fun collapsibleHeaderFlag(state: State<Boolean>): Boolean =
    state.value

private fun actionButtonFlag(state: State<Boolean>): Boolean =
    state.value

private fun setRenameText(state: MutableState<String>, text: String) {
    state.value = text
}

/**
 * Centered sheet for creating a standalone pane. Tapping a model row calls [onPick] with
 * that row's agent key.
 */
@Composable
private fun SoloCreateDialog(
    onPick: (agent: String) -> Unit,
    onDismiss: () -> Unit,
) {
    TermioSheet(
        title = stringResource(R.string.pane_standalone),
        visible = true,
        onDismiss = onDismiss,
    ) {
        Column(
            modifier = Modifier.testTagId("solo-create-dialog"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.pane_standalone_explanation),
                style = TermioType.bodySm.copy(color = TermioTokens.fgSecondary),
            )
            Text(
                text = stringResource(R.string.pane_solo_explanation),
                style = TermioType.bodySm.copy(color = TermioTokens.fgSecondary),
            )
            Spacer(Modifier.height(TermioSpacing.md))

            // Fixed agent keys paired with label resources. The key is what onPick receives, and
            // it also forms each row's test tag.
            listOf(
                "shell" to R.string.pane_model_terminal,
                "claude" to R.string.pane_model_claude,
                "codex" to R.string.pane_model_codex,
                "cursor" to R.string.pane_model_cursor,
                "gemini" to R.string.pane_model_gemini,
            ).forEach { (agent, labelResId) ->
                Text(
                    text = stringResource(labelResId),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onPick(agent) }
                        .padding(vertical = TermioSpacing.sm)
                        .testTagId("solo-create-$agent"),
                    style = TermioType.headingSm.copy(color = TermioTokens.fgPrimary),
                )
            }
        }
    }
}

// ── Grid ────────────────────────────────────────────────────────

@Composable
private fun PaneGrid(
    state: LazyGridState,
    sections: List<PaneSection>,
    pinnedSections: List<PaneSection>,
    count: Int,
    panes: List<PaneEntry>,
    showSections: Boolean,
    selectable: Boolean,
    onPrimaryAction: () -> Unit,
    onSecondaryAction: () -> Unit,
    query: String?,
    statusOf: (PaneEntry) -> PaneStatus,
    labelOf: (PaneEntry) -> String?,
    actionsOf: (PaneEntry) -> PaneCardActions,
    roleOf: (PaneEntry) -> CrewPaneRole = { CrewPaneRole.UNASSIGNED },
    onPaneAction: (PaneEntry) -> Unit,
    onSectionToggle: (PaneSection) -> Unit,
    reorderable: Boolean,
) {
    // Two fixed columns, with the screen gutter on the top and sides and small bottom padding.
    // Pane cards take one column each, while headers, add-agents cards and hidden rows take both.
    LazyVerticalGrid(
        modifier = Modifier.fillMaxSize().testTagId("panes-grid"),
        state = state,
        columns = GridCells.Fixed(2),
        contentPadding = PaddingValues(
            start = TermioSpacing.screenGutter,
            top = TermioSpacing.screenGutter,
            end = TermioSpacing.screenGutter,
            bottom = TermioSpacing.sm,
        ),
        verticalArrangement = Arrangement.spacedBy(TermioSpacing.screenGutter),
        horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
    ) {
        // The grid arguments are forwarded unchanged; the query is already applied to the sections.
        // When the caller omits roleOf, every pane reports CrewPaneRole.UNASSIGNED.
        paneGridContent(
            sections = sections,
            showGrouping = reorderable,
            staleCount = count,
            showStale = selectable,
            staleSections = pinnedSections,
            hiddenPanes = panes,
            showHidden = showSections,
            statusOf = statusOf,
            labelOf = labelOf,
            actionsOf = actionsOf,
            roleOf = roleOf,
            onAddGroupAgents = onSectionToggle,
            onToggleStale = onSecondaryAction,
            onToggleHidden = onPrimaryAction,
            onHiddenPaneClick = onPaneAction,
        )
    }
}
