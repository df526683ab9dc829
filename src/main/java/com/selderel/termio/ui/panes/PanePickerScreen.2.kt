package com.selderel.termio.ui.panes

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.selderel.termio.model.PaneEntry
import com.selderel.termio.model.PaneStatus
import com.selderel.termio.store.CrewActions
import com.selderel.termio.store.DaemonStore
import com.selderel.termio.store.HiddenPaneStore
import com.selderel.termio.store.PaneActions
import com.selderel.termio.store.PaneMRUStore
import com.selderel.termio.store.PaneNameStore
import com.selderel.termio.store.PaneStore
import com.selderel.termio.util.PaneSection
import com.selderel.termio.util.effectivePaneGroupKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    getPaneStatuses(statuses)[entry.paneId] ?: PaneStatus.Idle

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
        // The group key is derived from the current pane list, so the group is touched before the
        // pane and both before onPick hands the entry off.
        mruStore.touchGroup(effectivePaneGroupKey(entry, getPaneState(paneStoreState).panes))
        mruStore.touchPane(entry.paneId)
        onPick(entry)
    },
    { setRenameTarget(renameTarget, entry) },
    {
        // Hiding goes to the store, which Compose does not observe. Bumping hideVersion is what
        // makes readers of this counter recompute; only the change in value matters.
        hiddenPaneStore.hide(entry.paneId)
        setHideVersion(hideVersion, getHideVersion(hideVersion) + 1)
    },
    { setMoveTarget(moveTarget, entry) },
    { setDuplicateTarget(duplicateTarget, entry) },
)

private fun startFromDaemon(paneStore: PaneStore, coroutineScope: kotlinx.coroutines.CoroutineScope, daemonStore: DaemonStore) {
    // The daemon id is read at each call, so a start made later uses whichever daemon is active
    // then.
    paneStore.start(coroutineScope, daemonStore.activeRoutingDaemonId)
}

private fun retryStartFromDaemon(paneStore: PaneStore, coroutineScope: kotlinx.coroutines.CoroutineScope, daemonStore: DaemonStore) {
    paneStore.start(coroutineScope, daemonStore.activeRoutingDaemonId)
}

private fun launchAsync(paneStore: PaneStore, coroutineScope: kotlinx.coroutines.CoroutineScope) {
    coroutineScope.launch { loadPaneStore(paneStore) }
}

private fun applyGroup(coroutineScope: kotlinx.coroutines.CoroutineScope, group: PaneSection, coordinator: CrewActions, daemonStore: DaemonStore, paneActions: PaneActions, paneStore: PaneStore, movePane: androidx.compose.runtime.MutableState<PaneEntry?>) {
    coroutineScope.launch { applyPaneGroup(group, coordinator, daemonStore, paneActions, paneStore, movePane) }
}

private fun renameName(renameStore: PaneNameStore, renameTarget: PaneEntry, hideVersion: androidx.compose.runtime.MutableIntState, renameTargetState: androidx.compose.runtime.MutableState<PaneEntry?>, name: String) {
    renameStore.setName(name, renameTarget.paneId)
    // A rename also lives outside Compose state, so it bumps the same counter to refresh the list
    // before the target is cleared.
    setHideVersion(hideVersion, getHideVersion(hideVersion) + 1)
    setRenameTarget(renameTargetState, null)
}

private fun createPane(coroutineScope: kotlinx.coroutines.CoroutineScope, duplicateTarget: androidx.compose.runtime.MutableState<PaneEntry?>, paneActions: PaneActions, entry: PaneEntry, model: String, paneStore: PaneStore) {
    // The target is cleared before launching, and the coroutine works from the captured entry.
    // Clearing the state therefore never affects the duplicate in flight.
    setDuplicateTarget(duplicateTarget, null)
    coroutineScope.launch { duplicatePane(paneActions, entry, model, paneStore) }
}

private fun onShowCreateHere(onCreate: (String, Int, String) -> Unit, showCreateDialog: androidx.compose.runtime.MutableState<Boolean>, project: String, index: Int, agent: String) {
    // The dialog flag is dropped before onCreate runs, so work done by onCreate happens with the
    // dialog already closed.
    setShowCreateDialog(showCreateDialog, false)
    onCreate(project, index, agent)
}

private fun resetError(coroutineScope: kotlinx.coroutines.CoroutineScope, errorMessage: androidx.compose.runtime.MutableState<String?>, paneStore: PaneStore) {
    // The error is cleared first, so a failing reload can set a fresh message rather than leave
    // the old one showing.
    setErrorMessage(errorMessage, null)
    coroutineScope.launch { reloadPaneStore(paneStore) }
}

private fun onMovePane(coroutineScope: kotlinx.coroutines.CoroutineScope, moveTarget: androidx.compose.runtime.MutableState<PaneEntry?>, paneActions: PaneActions, entry: PaneEntry, firstState: androidx.compose.runtime.MutableState<String?>, secondState: androidx.compose.runtime.MutableState<String?>, thirdState: androidx.compose.runtime.MutableState<String?>) {
    // The move target is cleared synchronously. The launched move keeps its own entry and reports
    // through the three text states.
    setMoveTarget(moveTarget, null)
    coroutineScope.launch { movePane(paneActions, entry, firstState, secondState, thirdState) }
}

private fun confirmPendingAction(coroutineScope: CoroutineScope, pendingAction: MutableState<Pair<PaneEntry, String>?>, paneActions: PaneActions, entry: PaneEntry, value: String, resultState: MutableState<String?>) {
    // The pending pair is cleared before the action runs, so the same confirmation is not re-shown
    // while the action is still in progress.
    setPendingAction(pendingAction, null)
    coroutineScope.launch { applyPendingAction(paneActions, entry, value, resultState) }
}
