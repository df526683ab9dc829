/*
 * Helpers the bind screen uses to read and write its Compose state and to edit a CrewSelection;
 * edits return a CrewSelectionEdit instead of writing state, so the caller decides whether to
 * store the selection and show the error.
 */
package com.selderel.termio.ui.crews

import androidx.compose.runtime.MutableState
import com.selderel.termio.model.CrewRoomGate
import com.selderel.termio.model.CrewSelection
import com.selderel.termio.model.SessionRow

// Read/write accessors of the bind screen's state holders, shared by the row actions and the bind.
internal fun selectionValue(state: MutableState<CrewSelection>): CrewSelection = state.value
internal fun setSelection(state: MutableState<CrewSelection>, value: CrewSelection) { state.value = value }
internal fun setBinding(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setDidBind(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setErrorMsg(state: MutableState<String?>, value: String?) { state.value = value }

/** A row is locked when its pane already belongs to a crew other than [currentCrewId]. */
internal fun isLocked(currentCrewId: String?, row: SessionRow): Boolean =
    CrewSelection.isLocked(row.crewId, currentCrewId)

/** Outcome of one selection edit: the new selection, or the unchanged one with the reason it was refused. */
internal data class CrewSelectionEdit(val selection: CrewSelection, val error: String? = null)

/**
 * Choosing a manager is never refused here, so this edit always carries a null error.
 */
internal fun CrewSelection.withManager(paneId: String): CrewSelectionEdit = CrewSelectionEdit(chooseManager(paneId))

/** Adding a worker past [CrewRoomGate.MAX_COWORKERS] is refused; removing one always works. */
internal fun CrewSelection.withCoworker(paneId: String): CrewSelectionEdit =
    if (paneId !in coworkerIds && managerId != paneId && coworkerIds.size >= CrewRoomGate.MAX_COWORKERS) {
        CrewSelectionEdit(this, "A team holds at most ${CrewRoomGate.MAX_COWORKERS} workers")
    } else {
        CrewSelectionEdit(toggleCoworker(paneId))
    }
