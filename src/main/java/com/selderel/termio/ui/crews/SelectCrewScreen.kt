/*
 * Renders the crew-selection screen for one project from the store's live session board, then
 * binds the chosen panes as a crew. Taps on pane rows run through CrewSelection, which either
 * returns a new selection or an error message. The screen holds the current selection, the error
 * text and the busy and bound flags in remembered state. It passes some of these state holders
 * directly to the suspend helpers addWorker and bindCrewSelection, which run in the screen's
 * coroutine scope. SelectPaneRow draws each candidate pane, and RoleChip draws the pill toggles
 * inside it.
 */
package com.selderel.termio.ui.crews

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.model.AgentModelCatalog
import com.selderel.termio.model.CrewAgentKind
import com.selderel.termio.model.CrewPaneRole
import com.selderel.termio.model.CrewRoomGate
import com.selderel.termio.model.CrewSelection
import com.selderel.termio.model.SessionRow
import com.selderel.termio.store.SessionsStore
import com.selderel.termio.ui.bottomNavBarClearance
import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.designsystem.TermioCard
import com.selderel.termio.ui.designsystem.TermioCardVariant
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.termioTopBarInsets
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.subscription.LocalPaywallPresenter
import com.selderel.termio.util.paneIdWithCoord
import kotlinx.coroutines.launch

/** Lets the user pick a manager pane and coworker panes for a project, then bind them as a crew. */
@Composable
fun SelectCrewScreen(
    project: String,
    store: SessionsStore,
    onBack: () -> Unit,
    onBound: () -> Unit,
) {
    // The scope is tied to this composition, so add-worker and bind coroutines launched from taps
    // are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val presenter = LocalPaywallPresenter.current
    val sessions by store.board.collectAsState()
    // Several states keep the MutableState holder and also a delegated var over it. The composable
    // reads and writes through the var, while the holder itself goes to addWorker or
    // bindCrewSelection, so changes made there recompose this screen.
    val selectionState = remember { mutableStateOf(CrewSelection()) }
    var selection by selectionState
    val bindingState = remember { mutableStateOf(false) }
    var binding by bindingState
    val boundState = remember { mutableStateOf(false) }
    var bound by boundState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    var showManagerPicker by remember { mutableStateOf(false) }
    var showWorkerPicker by remember { mutableStateOf(false) }
    var modelOverride by remember { mutableStateOf<String?>(null) }
    val modelIdState = remember { mutableStateOf(AgentModelCatalog.defaultValue(CrewAgentKind.CLAUDE)) }
    var modelId by modelIdState
    val addingWorker = remember { mutableStateOf(false) }
    val addWorkerDone = remember { mutableStateOf(false) }

    // Refresh the agent model catalog once when the screen is first shown.
    LaunchedEffect(Unit) {
        AgentModelCatalog.refresh { store.catalogRefreshHandler() }
    }

    // Read from the store on every recomposition rather than remembered. When there is no group,
    // managerId is null and coworkerCount falls back to 0.
    val group = store.group(project)
    val managerId = group?.manager?.crewId
    val coworkerCount = group?.coworkers?.size ?: 0
    // Adding a coworker needs an existing manager and CrewRoomGate approval for the current count,
    // so a project with no group never shows the add card.
    val canAddCoworker = managerId != null && CrewRoomGate.canAdd(coworkerCount)
    val capped = CrewRoomGate.isMainWindowRoom(coworkerCount)
    // Keeps rows in this project, rows already in the manager's crew, and rows in no crew. When
    // managerId is null, the middle test reduces to crewId == null. distinctBy keeps the first row
    // for each paneId, so two board rows for pane "p1" leave only the earlier one.
    val candidates = remember(sessions, project) {
        sessions.filter { it.project == project || it.crewId == managerId || it.crewId == null }
            .distinctBy { it.paneId }
    }

    // A pane is checked against the crew of this project's manager.
    fun locked(row: SessionRow): Boolean = CrewSelection.isLocked(row.crewId, managerId)

    val fg = TermioTokens.fgPrimary()
    val muted = TermioTokens.fgMuted()
    val dim = TermioTokens.fgSecondary()
    val accent = TermioTokens.accent()
    val ok = TermioTokens.statusOk()
    val warn = TermioTokens.statusWarn()
    val err = TermioTokens.statusErr()

    Column(modifier = Modifier.fillMaxSize()) {
        // Header
        Row(
            Modifier.termioTopBarInsets()
                .padding(start = 4.dp, top = TermioSpacing.sm, end = TermioSpacing.lg, bottom = 0.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.termio_scan_back), tint = dim)
            }
            Text(stringResource(R.string.crew_select_agent_team), style = TermioType.headingMd.copy(color = fg))
        }

        // With no candidates, the empty state replaces both the list and the bottom bar, so the
        // bind button is not shown.
        if (candidates.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CrewEmptyState(
                    title = stringResource(R.string.crew_no_panes_available),
                    message = stringResource(R.string.crew_start_session_monitor),
                )
            }
        } else {
            // weight(1f) gives the list the height left after the header, which keeps the status
            // and bind column below it on screen.
            LazyColumn(
                Modifier.weight(1f),
                contentPadding = PaddingValues(TermioSpacing.lg),
                verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
            ) {
                item { CrewSummaryHeader(project, fg, muted) }
                if (canAddCoworker) {
                    item {
                        AddCoworkerCard(
                            project = project,
                            selected = false,
                            busy = addingWorker.value,
                            disabled = managerId == null,
                            status = error,
                            count = coworkerCount,
                            total = CrewRoomGate.MAX_COWORKERS,
                            modelOptions = AgentModelCatalog.options(CrewAgentKind.CLAUDE),
                            selectedModelValue = modelId,
                            onSelectModel = { modelId = it },
                            onTap = {
                                scope.launch {
                                    // The elvis return ends the coroutine quietly if the manager
                                    // is gone by the time the tap runs. This card is only shown
                                    // while managerId is non-null.
                                    addWorker(coworkerCount, store, managerId ?: return@launch, presenter, addingWorker, errorState, addWorkerDone, modelIdState)
                                }
                            },
                        )
                    }
                }
                // Keys must be unique in a LazyColumn, and a duplicate key throws. The distinctBy
                // on paneId above guarantees uniqueness and lets rows keep their state when the
                // board reorders.
                items(candidates.size, key = { i -> candidates[i].paneId }) { i ->
                    val r = candidates[i]
                    SelectPaneRow(
                        row = r,
                        role = selection.roleOf(r.paneId),
                        locked = locked(r) && selection.roleOf(r.paneId) == com.selderel.termio.model.CrewPaneRole.UNASSIGNED,
                        onChooseManager = {
                            val result = selection.withManager(r.paneId)
                            if (result.error != null) {
                                error = result.error
                            } else {
                                error = null
                                selection = result.selection
                                bound = false
                            }
                        },
                        onToggleCoworker = {
                            val result = selection.withCoworker(r.paneId)
                            if (result.error != null) {
                                error = result.error
                            } else {
                                error = null
                                selection = result.selection
                                bound = false
                            }
                        },
                    )
                }
            }

            Column(
                Modifier.fillMaxWidth()
                    .padding(
                        TermioSpacing.lg,
                        TermioSpacing.lg,
                        TermioSpacing.lg,
                        TermioSpacing.lg + bottomNavBarClearance(),
                    ),
                verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
            ) {
                if (bound) {
                    Text(stringResource(R.string.crew_bound), style = TermioType.caption.copy(color = ok))
                }
                error?.let {
                    Text(it, style = TermioType.caption.copy(color = err))
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(TermioSpacing.md),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The selection holds one managerId at most, so this caption shows either none
                    // or 1.
                    Text(
                        text = if (selection.managerId == null) "Manager: none" else "Manager: 1",
                        style = TermioType.caption.copy(color = if (selection.managerId == null) muted else ok),
                    )
                    Text(
                        text = if (selection.coworkerIds.isEmpty()) "Workers: none" else "Workers: ${selection.coworkerIds.size}",
                        style = TermioType.caption.copy(color = if (selection.coworkerIds.isEmpty()) warn else ok),
                    )
                }
                PrimaryButton(
                    label = stringResource(R.string.crew_bind_agent_team, project),
                    loading = binding,
                    enabled = selection.canBind && !binding,
                    testTag = "select-crew-bind-btn",
                    onClick = {
                        scope.launch {
                            // Receives the state holders rather than their current values, so the
                            // helper reads and updates live state across its suspension points.
                            bindCrewSelection(
                                store = store,
                                project = project,
                                onBound = onBound,
                                paywall = presenter,
                                selectionState = selectionState,
                                bindingState = bindingState,
                                errorMsgState = errorState,
                                didBindState = boundState,
                            )
                        }
                    },
                )
            }
        }
    }
}

/**
 * Draws one candidate pane with its role status, identifying chips, a description line and the
 * role toggles. A locked pane is faded to 0.78 alpha and shows a lock in place of the toggles, so
 * neither callback can fire for it. The status branch checks locked before role, so locked wins
 * over any role.
 */
@Composable
internal fun SelectPaneRow(
    row: SessionRow,
    role: CrewPaneRole,
    locked: Boolean,
    onChooseManager: () -> Unit,
    onToggleCoworker: () -> Unit,
) {
    val muted = TermioTokens.fgMuted()
    val dim = TermioTokens.fgSecondary()
    val accent = TermioTokens.accent()
    val warn = TermioTokens.statusWarn()

    TermioCard(
        variant = TermioCardVariant.STATIC,
        modifier = Modifier.fillMaxWidth().alpha(if (locked) 0.78f else 1f),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TermioSpacing.md)) {
            val (statusIcon, statusLabel, statusTint) = when {
                locked -> Triple(Icons.Filled.Lock, "Locked", dim)
                role == CrewPaneRole.MANAGER -> Triple(managerCrownIcon(), "Manager", accent)
                role == CrewPaneRole.COWORKER -> Triple(Icons.Filled.Person, "Worker", accent)
                else -> Triple(Icons.Outlined.RadioButtonUnchecked, "Unassigned", muted)
            }
            Icon(statusIcon, statusLabel, modifier = Modifier.size(18.dp), tint = statusTint)

            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(TermioSpacing.xs)) {
                Row(horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm), verticalAlignment = Alignment.Top) {
                    // The pane chip uses the accent color once the pane has any role, so assigned
                    // panes stand out in the list.
                    CrewChip(label = paneIdWithCoord(row.paneId, row.addr), color = if (role == CrewPaneRole.UNASSIGNED) muted else accent, monospace = true)
                    CrewChip(label = row.agent, color = muted, monospace = false)
                }
                // Picks the first usable text. A locked pane with a crewId shows its crew
                // membership. Otherwise the row's task is used, then its goal, then project and
                // status. For example, an empty task with goal "fix" shows "fix", and blank
                // strings are skipped like nulls.
                val title = if (locked && row.crewId != null) "Member of ${row.crewId}" else row.task?.takeIf { it.isNotEmpty() } ?: row.goal?.takeIf { it.isNotEmpty() } ?: "${row.project} / ${row.status}"
                Text(
                    text = title,
                    style = TermioType.bodySm.copy(color = if (locked) warn else muted),
                    maxLines = 2,
                )
            }

            if (locked) {
                Icon(Icons.Filled.Lock, stringResource(R.string.a11y_locked), modifier = Modifier.size(18.dp), tint = muted)
            } else {
                RoleChip(stringResource(R.string.crew_role_manager), selected = role == CrewPaneRole.MANAGER, testTag = "select-pane-${row.paneId}-manager", onClick = onChooseManager)
                RoleChip(stringResource(R.string.crew_role_worker), selected = role == CrewPaneRole.COWORKER, testTag = "select-pane-${row.paneId}-coworker", onClick = onToggleCoworker)
            }
        }
    }
}

/**
 * Pill-shaped toggle with an accent tint and check mark when selected. It tags itself with testTag
 * for UI tests.
 */
@Composable
private fun RoleChip(
    label: String,
    selected: Boolean,
    testTag: String,
    onClick: () -> Unit,
) {
    val accent = TermioTokens.accent()
    val dim = TermioTokens.fgSecondary()
    val bg = TermioTokens.bgElevated()
    // clip comes before background and clickable so that both the fill and the touch ripple follow
    // the pill shape. RoundedCornerShape(50) is fifty percent of the size, which fully rounds the
    // ends.
    Row(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) accent.copy(alpha = 0.14f) else bg)
            .clickable(onClick = onClick)
            .testTagId(testTag)
            .padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TermioSpacing.xs),
    ) {
        // The check icon has a null content description because the label text next to it already
        // names the role.
        if (selected) Icon(Icons.Filled.Check, null, modifier = Modifier.size(14.dp), tint = accent)
        Text(label, style = TermioType.caption.copy(color = if (selected) accent else dim, fontWeight = FontWeight.Medium))
    }
}
