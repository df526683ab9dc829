package com.selderel.termio.ui.projects

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import com.selderel.termio.model.CrewMachineLabel
import com.selderel.termio.model.CrewProjectGroup
import com.selderel.termio.model.SessionRow
import com.selderel.termio.network.RelayApi
import com.selderel.termio.store.DaemonStore
import com.selderel.termio.store.PaneAwaitingStore
import com.selderel.termio.store.ProjectAliasStore
import com.selderel.termio.store.ProjectOrderStore
import com.selderel.termio.store.SessionsStore
import com.selderel.termio.ui.crews.CreateCrewSheet
import com.selderel.termio.ui.crews.CrewDetailScreen
import com.selderel.termio.ui.crews.SelectCrewScreen
import com.selderel.termio.ui.designsystem.GlassBackground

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
) {
    // Detail uses project + optional windowRowId.
    // rememberSaveable so the current route survives activity recreation.
    val route = rememberSaveable(stateSaver = ProjectsRouteSaver) {
        // initialRoute is read only when no saved route exists. After activity recreation the
        // restored route wins and initialRoute is ignored.
        mutableStateOf<ProjectsRoute>(
            when {
                initialRoute == "create" -> ProjectsRoute.Create()
                initialRoute == "detail" -> ProjectsRoute.Detail("termio-android")
                // Only the "coworker:" prefix is checked. The rest of the string is not read here,
                // so every coworker route opens the same Detail project.
                initialRoute?.startsWith("coworker:") == true -> ProjectsRoute.Detail("termio-android")
                else -> ProjectsRoute.List
            }
        )
    }
    // Hoisted above the route switch so the list keeps its scroll position while ProjectsList is
    // swapped out for a sub-screen and back.
    val projectsListState = rememberLazyListState()
    // Tied to this composable's composition. Work the store launches on it is cancelled when
    // Projects leaves composition.
    val scope = rememberCoroutineScope()

    // Back: if on a sub-screen, return to list.
    BackHandler(enabled = route.value !is ProjectsRoute.List) {
        // Back always jumps straight to List, even from a Detail reached through SelectCrew.
        route.value = ProjectsRoute.List
    }

    // Store lifecycle: started while Projects is composed, scoped to the
    // effective daemon, and stopped when it leaves composition.
    DisposableEffect(Unit) {
        // Uses the current id snapshot. The rescope effect below also runs on first composition
        // with the flow's initial value, which is this same id.
        store.start(scope, daemonStore.effectiveDaemonId)
        onDispose { store.stop() }
    }
    // Keyed on Unit, so it loads once each time Projects enters composition.
    LaunchedEffect(Unit) { store.load() }

    // Re-scope the store every time the effective daemon changes.
    val effectiveDaemonId by daemonStore.effectiveDaemonIdFlow.collectAsState(
        initial = daemonStore.effectiveDaemonId,
    )
    LaunchedEffect(effectiveDaemonId) {
        store.rescope(scope, effectiveDaemonId)
    }

    // Starting false keeps the offline empty state hidden until the flow emits.
    val isDaemonOffline by daemonStore.activeDaemonOfflineFlow.collectAsState(
        initial = false,
    )
    val isActiveDaemonConfirmedOnline by daemonStore.activeDaemonConfirmedOnlineFlow.collectAsState(
        initial = false,
    )

    // Resolves a machine label for a group's daemons relative to the active daemon.
    val daemons by daemonStore.daemons.collectAsState()
    // Rebuilt on each recomposition, so it reads the latest daemons and effective id. It may
    // return null, meaning no label.
    val machineLabelFor: (CrewProjectGroup) -> String? = { group ->
        CrewMachineLabel.resolve(
            daemonIds = group.daemonIds,
            daemons = daemons,
            activeDaemonId = effectiveDaemonId,
        )
    }

    GlassBackground {
        // Binding r gives smart-cast access to route fields such as withManager and project.
        when (val r = route.value) {
            is ProjectsRoute.List -> ProjectsList(
                store = store,
                awaitingStore = awaitingStore,
                aliasStore = aliasStore,
                orderStore = orderStore,
                onCreate = { withManager -> route.value = ProjectsRoute.Create(withManager) },
                onOpen = { project, windowRowId -> route.value = ProjectsRoute.Detail(project, windowRowId) },
                onSelect = { project -> route.value = ProjectsRoute.SelectCrew(project) },
                showOfflineEmpty = isDaemonOffline,
                showConfirmedOfflineEmpty = isActiveDaemonConfirmedOnline,
                machineLabelFor = machineLabelFor,
                modifier = modifier,
                showApprovalPrompts = showApprovalPrompts,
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
            )
            is ProjectsRoute.SelectCrew -> SelectCrewScreen(
                project = r.project,
                store = store,
                onCreate = { route.value = ProjectsRoute.List },
                onSelect = { route.value = ProjectsRoute.Detail(r.project) },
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
