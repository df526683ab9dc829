/*
 * Runs the Projects tab of a Compose UI, where one saveable route value picks the crew list, crew
 * creation, crew selection or crew detail, and each sub-screen returns by writing the route back
 * to List. ProjectsScreen owns the SessionsStore lifecycle: it starts the store on entry, rescopes
 * it whenever the effective daemon changes and stops it on exit, then hands the store and daemon
 * state to whichever screen the route selects. ProjectsList turns the store's flows into cards,
 * with pending crews first and ordered groups after. It drives drag reordering through
 * ProjectOrderStore and opens the disband, rename, error and legend dialogs from local state that
 * the card callbacks set. The route is saved as a short string through a Saver, so the current
 * screen survives activity recreation; a saved "create:group" restores withManager false, and any
 * other create argument, including an empty one, restores true.
 */
package com.selderel.termio.ui.projects

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DriveFileRenameOutline
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.model.CrewMachineLabel
import com.selderel.termio.model.CrewProjectGroup
import com.selderel.termio.model.SessionRow
import com.selderel.termio.model.SessionsGrouping
import com.selderel.termio.model.WindowNameRule
import com.selderel.termio.model.isAgentPane
import com.selderel.termio.network.RelayApi
import com.selderel.termio.store.DaemonStore
import com.selderel.termio.store.PaneActions
import com.selderel.termio.store.PaneAwaitingStore
import com.selderel.termio.store.ProjectAliasStore
import com.selderel.termio.store.ProjectOrderStore
import com.selderel.termio.store.SessionsStore
import com.selderel.termio.ui.banners.OfflineModeBanner
import com.selderel.termio.ui.banners.ReconnectingBanner
import com.selderel.termio.ui.banners.shouldShowReconnectingBanner
import com.selderel.termio.ui.crews.CreateCrewSheet
import com.selderel.termio.ui.crews.CrewAwaitingJoin
import com.selderel.termio.ui.crews.CrewDetailScreen
import com.selderel.termio.ui.crews.SelectCrewScreen
import com.selderel.termio.ui.crews.crewStatusDotColor
import com.selderel.termio.ui.designsystem.GlassBackground
import com.selderel.termio.ui.designsystem.SwipeAction
import com.selderel.termio.ui.designsystem.SwipeActionBox
import com.selderel.termio.ui.designsystem.SwipeActionRole
import com.selderel.termio.ui.designsystem.SwipeActionStrip
import com.selderel.termio.ui.designsystem.SwipeStripEdge
import com.selderel.termio.ui.designsystem.TermioAlert
import com.selderel.termio.ui.designsystem.TermioButton
import com.selderel.termio.ui.designsystem.TermioCard
import com.selderel.termio.ui.designsystem.TermioCardVariant
import com.selderel.termio.ui.designsystem.TermioEmpty
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioSheet
import com.selderel.termio.ui.designsystem.TermioSnackbarHost
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTabPage
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.designsystem.isGlassChromeActive
import com.selderel.termio.ui.designsystem.rememberSwipeActionController
import com.selderel.termio.ui.designsystem.rememberTermioHaptics
import com.selderel.termio.ui.designsystem.rememberTermioSnackbarState
import com.selderel.termio.ui.testTagId
import kotlinx.coroutines.launch

/**
 * Serialise [ProjectsRoute] to a compact string for [androidx.compose.runtime.saveable.rememberSaveable].
 * Format: "screen:arg"  (e.g. "detail:myproject\u001F", "create:team").
 */
private val ProjectsRouteSaver = Saver<ProjectsRoute, String>(
    save = { route ->
        when (route) {
            is ProjectsRoute.List -> "list"
            is ProjectsRoute.Create -> "create:${if (route.withManager) "team" else "group"}"
            is ProjectsRoute.SelectCrew -> "selectcrew:${route.project}"
            is ProjectsRoute.Detail -> "detail:${route.project}\u001F${route.windowRowId ?: ""}"  // unit separator between project and row id
        }
    },
    restore = { saved ->
        val colon = saved.indexOf(':')
        val screen = if (colon >= 0) saved.substring(0, colon) else saved
        val arg = if (colon >= 0) saved.substring(colon + 1) else ""
        when (screen) {
            "list" -> ProjectsRoute.List
            "create" -> ProjectsRoute.Create(withManager = arg != "group")
            "selectcrew" -> ProjectsRoute.SelectCrew(arg)
            // "coworker" routes open the detail of the project before the separator, if there is one.
            "coworker" -> {
                val sep = arg.indexOf('\u001F')
                // With no separator, projPath is empty rather than the whole argument, so a bare
                // "coworker:proj" falls through to the list instead of opening a detail.
                val projPath = if (sep >= 0) arg.substring(0, sep) else ""
                // An empty project path is never turned into a Detail route, so the screen falls
                // back to the list.
                if (projPath.isNotEmpty()) ProjectsRoute.Detail(projPath) else ProjectsRoute.List
            }
            "detail" -> {
                // Format: "project\u001FrowId" (rowId may be empty or absent).
                val projPath = arg.substringBefore('\u001F')
                val rowId = arg.substringAfter('\u001F', "").takeIf { it.isNotEmpty() }
                // Only the first colon splits screen from argument, so a project name that itself
                // contains colons, such as "a:b", survives the round trip intact.
                ProjectsRoute.Detail(projPath, windowRowId = rowId)
            }
            else -> ProjectsRoute.List
        }
    }
)

/**
 * Projects tab: routes between the projects list, crew creation,
 * crew selection and crew detail.
 */
@Composable
fun ProjectsScreen(
    store: SessionsStore,
    awaitingStore: PaneAwaitingStore,
    aliasStore: ProjectAliasStore,
    orderStore: ProjectOrderStore,
    agentRoot: String,
    relayApi: RelayApi? = null,
    onOpenPane: (SessionRow) -> Unit,
    daemonStore: DaemonStore,
    modifier: Modifier = Modifier,
    initialRoute: String? = null,
    showApprovalPrompts: Boolean = true,
    paneActions: PaneActions? = null,
) {
    // Detail uses project + optional windowRowId.
    // rememberSaveable so the current route survives activity recreation.
    val route = rememberSaveable(stateSaver = ProjectsRouteSaver) {
        // The block only supplies the first value; after activity recreation rememberSaveable
        // restores the saved route through ProjectsRouteSaver and ignores initialRoute.
        mutableStateOf<ProjectsRoute>(
            when {
                // The string "create" opens the creation sheet using Create's default withManager
                // value.
                initialRoute == "create" -> ProjectsRoute.Create()
                // The plain string "detail" always opens the detail of the fixed project
                // "termio-android", whatever else is known.
                initialRoute == "detail" -> ProjectsRoute.Detail("termio-android")
                // Any initialRoute starting with "coworker:" opens that same fixed project. The
                // text after the prefix is not read here, unlike the "coworker" branch of the
                // Saver.
                initialRoute?.startsWith("coworker:") == true -> ProjectsRoute.Detail("termio-android")
                else -> ProjectsRoute.List
            }
        )
    }
    // Hoisted to this level so the list keeps its scroll position while a sub-screen replaces
    // ProjectsList and ProjectsList later returns to composition.
    val projectsListState = rememberLazyListState()
    // This scope belongs to ProjectsScreen's composition and is handed to store.start and
    // store.rescope. Anything the store launches in it is cancelled once this screen leaves
    // composition.
    val scope = rememberCoroutineScope()

    // Back: if on a sub-screen, return to list.
    BackHandler(enabled = route.value !is ProjectsRoute.List) {
        // Writing the route state recomposes the when below into ProjectsList.
        route.value = ProjectsRoute.List
    }

    // Store lifecycle: started while Projects is composed, scoped to the
    // effective daemon, and stopped when it leaves composition.
    DisposableEffect(Unit) {
        // The key is Unit, so the store starts once per entry into composition, using the daemon
        // id current at that moment, not on every recomposition.
        store.start(scope, daemonStore.effectiveDaemonId)
        // Pairs with start; leaving the Projects tab stops the store, and re-entering starts and
        // loads it again.
        onDispose { store.stop() }
    }
    // The initial load is requested once per entry into composition, independent of later daemon
    // changes, which go through rescope.
    LaunchedEffect(Unit) { store.load() }

    // Re-scope the store every time the effective daemon changes.
    val effectiveDaemonId by daemonStore.effectiveDaemonIdFlow.collectAsState(
        initial = daemonStore.effectiveDaemonId,
    )
    // The effect also fires on first composition with the initial value. On entry the store
    // therefore sees start and then rescope with the same daemon id; after that, rescope runs only
    // when the collected id changes.
    LaunchedEffect(effectiveDaemonId) {
        store.rescope(scope, effectiveDaemonId)
    }

    // Starts false, so the offline banner stays hidden until the flow reports the active daemon as
    // offline.
    val isDaemonOffline by daemonStore.activeDaemonOfflineFlow.collectAsState(
        initial = false,
    )
    // Also starts false. Until the flow confirms the daemon is online,
    // shouldShowReconnectingBanner receives false for this input.
    val isActiveDaemonConfirmedOnline by daemonStore.activeDaemonConfirmedOnlineFlow.collectAsState(
        initial = false,
    )

    // Resolves a machine label for a group's daemons relative to the active daemon.
    val daemons by daemonStore.daemons.collectAsState()
    // Rebuilt on each recomposition, so it captures the latest daemons list and effective daemon
    // id. It is passed down as a function because each card resolves its own label from its
    // group's daemonIds.
    val machineLabelFor: (CrewProjectGroup) -> String? = { group ->
        CrewMachineLabel.resolve(
            daemonIds = group.daemonIds,
            daemons = daemons,
            scopedDaemonId = effectiveDaemonId,
        )
    }

    // Every route renders on the same glass background, so switching screens swaps only the
    // content.
    GlassBackground {
        // Binding route.value to r gives each branch a smart-cast route, so r.withManager,
        // r.project and r.windowRowId are read from the active route's own data.
        when (val r = route.value) {
            is ProjectsRoute.List -> ProjectsList(
                store = store,
                paneAwaitingStore = awaitingStore,
                aliasStore = aliasStore,
                orderStore = orderStore,
                onCreate = { withManager -> route.value = ProjectsRoute.Create(withManager) },
                onOpenDetail = { project, windowRowId -> route.value = ProjectsRoute.Detail(project, windowRowId) },
                onEditCrew = { project -> route.value = ProjectsRoute.SelectCrew(project) },
                isDaemonOffline = isDaemonOffline,
                isActiveDaemonConfirmedOnline = isActiveDaemonConfirmedOnline,
                machineLabelFor = machineLabelFor,
                modifier = modifier,
                showResolved = showApprovalPrompts,
                listState = projectsListState,
            )
            is ProjectsRoute.Create -> CreateCrewSheet(
                crew = store.crew,
                agentRoot = agentRoot,
                onCreate = { project, count, agent ->
                    store.markCrewPending(project, count, agent)
                    route.value = ProjectsRoute.List
                },
                onSelect = { project -> route.value = ProjectsRoute.SelectCrew(project) },
                onCancel = { route.value = ProjectsRoute.List },
                withManager = r.withManager,
                paneActions = paneActions,
                daemonId = daemonStore.activeRoutingDaemonId,
            )
            is ProjectsRoute.SelectCrew -> SelectCrewScreen(
                project = r.project,
                store = store,
                onBack = { route.value = ProjectsRoute.List },
                onBound = { route.value = ProjectsRoute.Detail(r.project) },
            )
            is ProjectsRoute.Detail -> CrewDetailScreen(
                project = r.project,
                initialSubPane = r.windowRowId,
                store = store,
                awaitingStore = awaitingStore,
                aliasStore = aliasStore,
                relayApi = relayApi,
                onBack = { route.value = ProjectsRoute.List },
                onOpenPane = onOpenPane,
                onSelectOther = { project -> route.value = ProjectsRoute.SelectCrew(project) },
            )
        }
    }
}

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
    machineLabelFor: (CrewProjectGroup) -> String? = { it.project },
    modifier: Modifier = Modifier,
    showResolved: Boolean = true,
    listState: LazyListState,
) {
    // Used only to launch the disband and rename calls from dialog buttons; those coroutines are
    // cancelled if the list leaves composition.
    val scope = rememberCoroutineScope()
    // The snackbar shows rename failures, while disband failures go through the actionError alert
    // instead.
    val snackbarState = rememberTermioSnackbarState()
    // Read from the composition but not used further within ProjectsList.
    val context = LocalContext.current
    // Collect each store flow as Compose state.
    val sessionRows by store.board.collectAsState()
    // Maps a project to a display name shown before the board reflects a rename; it is merged into
    // each group below.
    val optimisticNames by store.optimisticNames.collectAsState()
    // Crews that were requested but are not yet on the board; they are shown as initializing
    // cards.
    val pendingCrews by store.pendingCrews.collectAsState()
    // Combined with an empty group list to decide between the spinner, the error state and the
    // list.
    val storeLoading by store.loading.collectAsState()
    // Shown as a full-page error only when no groups exist; with groups present, the error is not
    // surfaced here.
    val storeError by store.error.collectAsState()
    // One of the three inputs to the reconnecting-banner decision in the header.
    val isReconnecting by store.isDaemonReconnecting.collectAsState()
    // The value is not read directly. It keys the remember below, so the awaiting entries are
    // fetched again from paneAwaitingStore each time the statuses change.
    val secondaryPaneStatuses by paneAwaitingStore.statuses.collectAsState()
    // Each board group is copied with the optimistic name for its project, or null when none is
    // pending, before ordering and display.
    val allGroups = SessionsGrouping.groupedCrews(sessionRows).map { group ->
        group.copy(optimisticDisplayName = optimisticNames[group.project])
    }
    // The saved order is applied to every group first and the team-tab filter second, so hidden
    // groups keep their place in the stored order.
    val rawGroups = orderStore.apply(allGroups).filter(CrewProjectGroup::isTeamTabItem)
    // Pending groups are derived from the pending crews, the current rows and the current
    // wall-clock time, and pass the same team-tab filter.
    val pendingGroups = SessionsGrouping.pendingGroups(pendingCrews.values, sessionRows, System.currentTimeMillis())
        .filter(CrewProjectGroup::isTeamTabItem)
    // Pending groups always come first. List index i at or above the pending count therefore maps
    // to rawGroups index i minus that count, which the drag callback relies on.
    val groups = pendingGroups + rawGroups
    val crewCount = groups.count { !it.isAgentGroup }
    // Totals and counts here are all based on groups, which includes pending cards.
    val groupTotal = groups.size
    // Total agent panes across all listed groups, for the section summary.
    val totalAgents = groups.sumOf { group ->
        group.rows.count { it.isAgentPane }
    }
    // Approval entries shown in the decision banner.
    val pendingAwaiting = PaneAwaitingStore.approvalEntriesForDisplay(
        CrewAwaitingJoin.entries(sessionRows, remember(secondaryPaneStatuses) { paneAwaitingStore.getAwaitingEntries() }),
        showResolved,
    )
    // A non-null value shows the disband or close confirmation for that group; closing the dialog
    // sets it back to null.
    var disbandTarget by remember { mutableStateOf<CrewProjectGroup?>(null) }
    // A non-null value shows the rename dialog. Together with renameInput and renameSubmitting it
    // forms the whole rename dialog state.
    var renameTarget by remember { mutableStateOf<CrewProjectGroup?>(null) }
    // Seeded with the group's current display name when the rename action opens the dialog.
    var renameInput by remember { mutableStateOf("") }
    // While true, the dialog cannot be dismissed, the confirm button is disabled and a small
    // spinner shows.
    var renameSubmitting by remember { mutableStateOf(false) }
    // Set only by a failed disband in this function and shown as an alert; starting a rename or
    // disband clears it first.
    var actionError by remember { mutableStateOf<String?>(null) }
    // Projects with a disband in flight.
    var disbandingProjects by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Drives the visibility of the dot-colour legend sheet at the bottom of this function.
    var showDotsLegend by remember { mutableStateOf(false) }
    val haptics = rememberTermioHaptics()
    // The drag callback reads through this State, so even a lambda captured in an earlier
    // composition moves using the current project ids, not a stale list.
    val currentProjectIds by rememberUpdatedState(rawGroups.map(CrewProjectGroup::id))
    // Held in State for the same reason, so index translation in the drag callback uses the
    // current number of pending cards.
    val pendingCount by rememberUpdatedState(pendingGroups.size)
    val crewGroupCount = rawGroups.count { !it.isAgentGroup }
    // The drag state is given the number of pending cards that sit at the top of the list.
    val teamCount = pendingGroups.size
    // from and to are LazyColumn indices that include pending cards. Subtracting pendingCount
    // turns them into indices of the ordered project ids; with two pending cards, a drag from 3 to
    // 5 becomes move(from = 1, to = 3).
    val dragState = rememberDragDropState(listState, teamCount) { from, to ->
        orderStore.move(
            currentOrder = currentProjectIds,
            from = from - pendingCount,
            to = to - pendingCount,
        )
    }
    // Theme colours are read once per composition here and reused by the header, summary and list.
    val fgPrimary = TermioTokens.fgPrimary()
    val fgMuted = TermioTokens.fgMuted()
    val fgSecondary = TermioTokens.fgSecondary()
    val accent = TermioTokens.accent()
    val statusErr = TermioTokens.statusErr()
    // The Box lets the snackbar host overlay the page instead of taking space in its layout.
    Box(modifier = Modifier.fillMaxSize()) {
        // The header holds the connection banners and the title row; the trailing lambda holds the
        // list content.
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
                    // The weight pushes the add button to the end of the row.
                    Text(
                        text = stringResource(R.string.nav_agents),
                        modifier = Modifier.weight(1f),
                        style = TermioType.headingMd.copy(color = fgPrimary),
                    )
                    // Menu state lives inside the header slot, so it resets if the header leaves
                    // composition.
                    var menuExpanded by remember { mutableStateOf(false) }
                    Box {
                        // Tapping the add button only opens the menu; crew creation starts from
                        // one of the menu items.
                        IconButton(
                            onClick = { menuExpanded = true },
                            modifier = Modifier.testTagId("projects-new-crew-btn"),
                        ) {
                            // contentDescription is null, so the button is identified in tests by
                            // its test tag.
                            Icon(
                                imageVector = Icons.Filled.Add,
                                contentDescription = null,
                                tint = accent,
                                modifier = Modifier.size(20.dp),
                            )
                        }
                        // Dismissing the menu without choosing an item leaves the route unchanged.
                        DropdownMenu(
                            expanded = menuExpanded,
                            onDismissRequest = { menuExpanded = false },
                        ) {
                            // Both items close the menu before calling onCreate. This one passes
                            // true (with a manager) and the next passes false.
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.manager_crew_new_button_short)) },
                                onClick = { menuExpanded = false; onCreate(true) },
                            )
                            // The plain crew variant calls onCreate(false), which ProjectsScreen
                            // turns into Create(withManager = false).
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.create_crew_button_short)) },
                                onClick = { menuExpanded = false; onCreate(false) },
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
                    // Once any group is present, the list shows instead of the spinner, even while
                    // loading continues.
                    CircularProgressIndicator(color = accent)
                }
                // Full error state only when there are no groups to show.
                storeError != null && groups.isEmpty() -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    // A delegated property cannot be smart-cast, so the elvis is still needed even
                    // though this branch requires storeError to be non-null.
                    TermioEmpty(
                        icon = Icons.Filled.Notifications,
                        title = stringResource(R.string.projects_load_failed),
                        description = storeError ?: "",
                    )
                }
                else -> {
                    // Pending-approval summary banner: only when entries exist.
                    if (pendingAwaiting.isNotEmpty()) {
                        // The banner counts the entries after approvalEntriesForDisplay has
                        // applied showResolved.
                        val approvalCount = pendingAwaiting.size
                        // The click takes the first awaiting entry, finds its row and then the
                        // group containing that pane. If the row is missing, the detail opens with
                        // an empty project and a null crew id; if the row exists but no listed
                        // group holds it, only the crew id is null.
                        CrewDecisionBanner(count = approvalCount, onClick = {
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
                        // The summary counts every listed group, pending ones included, and the
                        // agent panes counted in totalAgents.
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
                            // contentDescription is null; the button is located by its
                            // "dot-legend-info-btn" tag.
                            Icon(
                                imageVector = Icons.Filled.Info,
                                contentDescription = null,
                                tint = fgMuted,
                            )
                        }
                    }

                    // dragContainer attaches the reorder gesture to the whole list and calls the
                    // haptic tap through the callback it receives.
                    val reorderModifier = Modifier
                            .fillMaxSize()
                            .testTagId("projects-list")
                            .dragContainer(dragState, haptics::tap)
                    // Uses the listState hoisted by ProjectsScreen, which dragState also wraps, so
                    // scrolling and dragging share one state.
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
                        // With no groups, only this placeholder item is emitted, because
                        // itemsIndexed adds nothing for an empty list.
                        if (groups.isEmpty()) {
                            // The fixed key "empty" cannot clash with group keys, which use either
                            // a "pending:" prefix or a group id.
                            item(key = "empty") {
                                Text(
                                    text = stringResource(R.string.projects_empty),
                                    style = TermioType.caption.copy(color = fgMuted),
                                )
                            }
                        }
                        // Stable keys keep per-item state, such as an open swipe or menu, with the
                        // right group when the order changes. Initializing groups are keyed by
                        // project because they are keyed apart from board groups.
                        itemsIndexed(
                            items = groups,
                            key = { _, group -> if (group.isInitializing) "pending:${group.project}" else group.id },
                        ) { index, group ->
                            DraggableItem(dragState, index) {
                                // isSelected is always false in this list. Tapping opens the
                                // detail with the group's id as the row id, and rename seeds the
                                // input with the group's current display name.
                                CrewProjectCard(
                                    group = group,
                                    machineLabel = machineLabelFor(group),
                                    store = aliasStore,
                                    isDeleting = group.project in disbandingProjects,
                                    isSelected = false,
                                    onTap = { onOpenDetail(group.project, group.id) },
                                    onEditCrew = { onEditCrew(group.project) },
                                    onRename = {
                                        renameInput = group.displayName
                                        actionError = null
                                        renameTarget = group
                                    },
                                    onDisband = {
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

    // Agent groups get plain-English "close" wording, while crews use string resources and name
    // the project instead of the display name.
    disbandTarget?.let { target ->
        // Agent groups get a close confirmation; crews get the disband copy.
        TermioAlert(
            if (target.isAgentGroup) "Close \"${target.displayName}\"?"
            else stringResource(R.string.project_disband_named, target.project),
            true,
            { disbandTarget = null },
            message = if (target.isAgentGroup) "All panes in this agent group will be closed."
                   else stringResource(R.string.sweep_the_manager_and_all_worker_panes_will_be_closed_an),
            confirmLabel = if (target.isAgentGroup) "Close ${target.displayName}"
                           else "${stringResource(R.string.sweep_disband)} ${target.project}",
            dismissLabel = if (target.isAgentGroup) "Keep ${target.displayName}"
                           else "Keep ${target.project}",
            destructive = true,
            onConfirm = {
                val project = target.project
                disbandingProjects = disbandingProjects + project
                scope.launch {
                    // The project is added to disbandingProjects before the launch, so the card's
                    // spinner appears immediately.
                    try {
                        // Exceptions from disband are caught here, so a failure shows the error
                        // alert and does not escape the coroutine.
                        store.disband(target)
                    } catch (e: Exception) {
                        // Falls back to toString when the exception has no message, so the alert
                        // never receives null.
                        actionError = e.message ?: e.toString()
                    } finally {
                        // Runs on success and on failure, so the card's spinner always clears. It
                        // removes by project name, so two groups sharing a project name would
                        // share one flag.
                        disbandingProjects = disbandingProjects - project
                    }
                }
            },
        )
    }

    // The dialog exists only while renameTarget is set; closing or a successful save sets it to
    // null.
    renameTarget?.let { target ->
        val windowNameRenameErrorFmt = stringResource(R.string.window_name_rename_failed)
        // The positional arguments are the title, a flag, and the dismiss handler that follows.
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
                    // newName is captured before launch, so edits made while the call is in flight
                    // do not change the submitted name.
                    try {
                        // Only a call that returns closes the dialog; a thrown exception keeps it
                        // open with the typed text for a retry.
                        store.renameWindow(target, newName)
                        // Clears any error left over from earlier actions on a successful rename.
                        actionError = null
                        renameTarget = null
                    } catch (e: Exception) {
                        // The failure message is put into the format string, or an empty string
                        // when the exception has no message; actionError is left untouched.
                        snackbarState.show(windowNameRenameErrorFmt.format(e.message ?: ""))
                    } finally {
                        // Resetting in finally re-enables the confirm and dismiss actions on both
                        // paths.
                        renameSubmitting = false
                    }
                }
            },
            content = {
                Column {
                    // The spinner shows above the field only while the save is in flight.
                    if (renameSubmitting) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                        )
                    }
                    // The text is held in renameInput, so it persists between recompositions while
                    // the dialog is open.
                    OutlinedTextField(
                        value = renameInput,
                        onValueChange = { renameInput = it },
                        singleLine = true,
                        modifier = Modifier.testTagId("rename-field"),
                    )
                    // errorKey returns "characters" or "length" for the matching problem; any
                    // other key, including none, shows the general help text.
                    val renameError = WindowNameRule.errorKey(renameInput)
                    // This line always shows: either the specific error for the current input or
                    // the help text, so its height does not change while typing.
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

    // The alert shows whatever message the failed disband produced; dismissing clears actionError.
    actionError?.let { err ->
        TermioAlert(
            stringResource(R.string.project_disband_failed),
            true,
            { actionError = null },
            message = err,
            confirmLabel = "Dismiss project error",
        )
    }

    // Legend for the dot colours used on each collapsed crew.
    TermioSheet(
        title = stringResource(R.string.project_dots_mean),
        visible = showDotsLegend,
        onDismiss = { showDotsLegend = false },
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // A local composable declared inside the sheet content, visible only to the rows
                // below it.
                @Composable fun LegendRow(dotColor: Color, name: String, desc: String) {
                    // Each row is a 12 dp coloured dot, the name and a description, spaced 10 dp
                    // apart.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier.size(12.dp).clip(CircleShape).background(dotColor),
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(name, style = TermioType.labelLg, color = TermioTokens.fgPrimary())
                        Spacer(Modifier.width(10.dp))
                        Text(desc, style = TermioType.body, color = TermioTokens.fgSecondary())
                    }
                }
                // The first of four legend rows; both the running and notify rows use the
                // status-ok colour.
                LegendRow(
                    dotColor = TermioTokens.statusOk(),
                    name = stringResource(R.string.project_dot_running_name),
                    desc = stringResource(R.string.project_dot_running_desc),
                )
                // The warning colour marks the second state.
                LegendRow(
                    dotColor = TermioTokens.statusWarn(),
                    name = stringResource(R.string.project_dot_lab_name),
                    desc = stringResource(R.string.project_dot_lab_desc),
                )
                // Uses the same colour as the running row; the two differ only in their text.
                LegendRow(
                    dotColor = TermioTokens.statusOk(),
                    name = stringResource(R.string.project_dot_notify_name),
                    desc = stringResource(R.string.project_dot_notify_desc),
                )
                // The error colour marks the alert state.
                LegendRow(
                    dotColor = TermioTokens.statusErr(),
                    name = stringResource(R.string.project_dot_alert_name),
                    desc = stringResource(R.string.project_dot_alert_desc),
                )
            }
        },
    )
}

/**
 * Shows a tappable card with a warning icon and the pluralised decision count; the caller supplies
 * the navigation in onClick.
 */
@Composable
private fun CrewDecisionBanner(count: Int, onClick: () -> Unit) {
    // These tokens are read without a call, unlike ProjectsList, which calls its tokens as
    // functions.
    val warn = TermioTokens.statusWarn
    val fgPrimary = TermioTokens.fgPrimary
    val border = TermioTokens.borderSoft
    // padding comes before clip and drawBehind, so the rounded clip and the 3 dp warning stripe
    // apply to the area inside the screen gutter.
    TermioCard(
        variant = TermioCardVariant.INTERACTIVE,
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .testTagId("crewDecisionBanner")
            .padding(horizontal = TermioSpacing.screenGutter, vertical = TermioSpacing.xs)
            .clip(RoundedCornerShape(TermioRadius.md))
            .drawBehind {
                // Warning stripe along the leading edge.
                drawRect(warn, size = Size(3.dp.toPx(), size.height))
            },
    ) {
        // The weight on the text fills the rest of the row after the icon.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TermioSpacing.md)) {
            Icon(Icons.Filled.Notifications, contentDescription = null, tint = warn, modifier = Modifier.size(20.dp))
            // The count is passed twice: once to pick the plural form and once as the format
            // argument.
            Text(
                pluralStringResource(R.plurals.agent_team_decision_count, count, count),
                style = TermioType.headingSm.copy(color = fgPrimary),
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Renders one group as a swipeable card. A leading strip offers edit-crew and rename, a trailing
 * strip offers disband or close, and an overflow menu offers the same three actions.
 */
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
    // The colours come from the theme tokens and are used by the text, spinner and destructive
    // menu item below.
    val fgPrimary = TermioTokens.fgPrimary
    val fgMuted = TermioTokens.fgMuted
    val accent = TermioTokens.accent
    val statusErr = TermioTokens.statusErr
    // Initializing cards are static, cannot be tapped and cannot be swiped.
    val isInitializing = group.isInitializing
    // Local to each card; stable list keys keep it with the right group while the list reorders.
    var menuOpen by remember { mutableStateOf(false) }
    // The same controller is shared by both strips and the box, so the strips act on the swipe
    // state of this card alone.
    val swipeController = rememberSwipeActionController()
    // Swiping is off for initializing groups and loose windows, but the overflow menu below is not
    // gated by this flag.
    val canSwipe = !isInitializing && !group.isLooseWindow

    // The card content goes in the trailing lambda and is swiped to reveal the leading or trailing
    // strip.
    SwipeActionBox(
        modifier = Modifier.fillMaxWidth(),
        swipeEnabled = canSwipe,
        controller = swipeController,
        leading = {
            SwipeActionStrip(
                actions = listOf(
                    SwipeAction(
                        icon = Icons.Filled.Groups,
                        contentDescription = if (group.isAgentGroup) "Add agents" else stringResource(R.string.project_edit_team),
                        onClick = onEditCrew,
                    ),
                    SwipeAction(
                        icon = Icons.Filled.DriveFileRenameOutline,
                        contentDescription = stringResource(R.string.pane_action_rename),
                        onClick = onRename,
                    ),
                ),
                role = SwipeActionRole.NEUTRAL,
                edge = SwipeStripEdge.LEADING,
                controller = swipeController,
            )
        },
        trailing = {
            SwipeActionStrip(
                actions = listOf(
                    SwipeAction(
                        icon = Icons.Filled.Delete,
                        contentDescription = if (group.isAgentGroup) "Close group" else stringResource(R.string.sweep_disband),
                        onClick = onDisband,
                    ),
                ),
                role = SwipeActionRole.DESTRUCTIVE,
                edge = SwipeStripEdge.TRAILING,
                controller = swipeController,
            )
        },
    ) {
    // Only an interactive card gets the onTap handler; an initializing card gets a null onClick
    // and a static variant.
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
        // The outer column holds a single row with the title block, the spinner and the menu
        // button.
        Column(modifier = Modifier.fillMaxWidth()) {
            // The row centres the title block, the spinner and the menu button vertically.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight lets long names take the remaining width and ellipsize before the
                // menu button.
                Column(modifier = Modifier.weight(1f)) {
                    // Provides the body style for any text inside this block.
                    CompositionLocalProvider(LocalTextStyle provides TermioType.body) {
                        // The name comes from the alias store for this group, not directly from
                        // group.displayName, and stays on one line.
                        Text(
                            text = store.displayName(group),
                            style = TermioType.body.copy(color = fgPrimary),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Provides the caption style for the machine label text.
                    CompositionLocalProvider(LocalTextStyle provides TermioType.caption) {
                        // The caption under the name holds the machine label.
                        Text(
                            text = when {
                                // A null label shows an empty string rather than removing the
                                // Text.
                                machineLabel != null -> machineLabel
                                else -> ""
                            },
                            style = TermioType.caption.copy(color = fgMuted),
                        )
                    }
                }
                // Progress shown while the group is being deleted.
                if (isDeleting) {
                    // The spinner is tied to isDeleting, which the list derives from
                    // disbandingProjects.
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = accent,
                        strokeWidth = 2.dp,
                    )
                }
                // The Box anchors the dropdown to the overflow button.
                Box {
                    // Tapping the overflow button only sets menuOpen; the menu items carry the
                    // actions.
                    IconWithTestid(
                        imageVector = Icons.Filled.MoreVert,
                        contentDescription = stringResource(id = R.string.cd_crew_card_more),
                        testid = Testids.CREW_CARD_MORE,
                        onClick = { menuOpen = true },
                        modifier = Modifier.size(32.dp),
                    )
                    // The menu carries its own test tag so tests can find it.
                    DropdownMenu(
                        expanded = menuOpen,
                        onDismissRequest = { menuOpen = false },
                        modifier = Modifier.testTagId(Testids.CREW_CARD_MENU),
                    ) {
                        // Every item closes the menu before calling its action, so the menu is
                        // already closed when the action runs.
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
                        // Calls the same rename callback as the leading swipe action.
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
                                .background(TermioTokens.borderSoft),
                        )
                        // The destructive item is shown in the error colour and opens the same
                        // disband or close confirmation as the trailing swipe.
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
    // Shows two caption lines in the muted colour, one for the project ring and one for the agent
    // marker.
    val fgMuted = TermioTokens.fgMuted
    // The two captions are spaced 2 dp apart.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // The first line explains the project ring.
        Text(
            text = stringResource(id = R.string.project_ring_legend),
            style = TermioType.caption.copy(color = fgMuted),
        )
        // The second line explains the agent marker.
        Text(
            text = stringResource(id = R.string.project_agent_legend),
            style = TermioType.caption.copy(color = fgMuted),
        )
    }
}

// ────────────────────────────────────────────────────────────────────────────
// Avatar dot — status-coloured circle with first letter/glyph
// ────────────────────────────────────────────────────────────────────────────

@Composable
private fun AvatarDot(row: SessionRow, isEditor: Boolean) {
    // The inverse foreground colour makes the glyph stand out against the status-coloured fill.
    val bg = TermioTokens.fgInverse()
    // Used only for the ring drawn around the editor's avatar.
    val activeRing = TermioTokens.accent()
    // The fill colour comes from the pane's crew status, with false passed as the second argument.
    val dotColor = crewStatusDotColor(row, false)

    // Example glyphs: the editor always shows "M", a non-agent pane shows ">_", and an agent named
    // "worker" shows "W"; an empty agent name gives an empty glyph.
    val glyph = when {
        isEditor -> "M"
        !row.isAgentPane -> ">_"
        else -> row.agent.take(1).uppercase()
    }
    // With glass chrome active, the fill is drawn at 62% alpha instead of fully opaque.
    val glass = isGlassChromeActive()

    // The border is added only for the editor and comes before the clip and fill, inside a circle
    // xl spacing units wide.
    Box(
        modifier = Modifier
            .size(TermioSpacing.xl)
            .then(
                if (isEditor) Modifier.border(1.5.dp, activeRing, CircleShape)
                else Modifier,
            )
            .clip(CircleShape)
            .background(if (glass) dotColor.copy(alpha = 0.62f) else dotColor),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph is bold caption text in the inverse colour, centred in the dot.
        Text(
            text = glyph,
            style = TermioType.caption.copy(color = bg, fontWeight = FontWeight.Bold),
        )
    }
}
