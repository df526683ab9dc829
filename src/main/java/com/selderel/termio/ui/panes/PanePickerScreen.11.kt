package com.selderel.termio.ui.panes

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.selderel.termio.model.PaneEntry
import com.selderel.termio.model.SessionRow

// State accessors used by the picker screen, the collapsible header, the state panel
// action button and the rename dialog.
private fun setPickedEntry(state: MutableState<PaneEntry?>, entry: PaneEntry?) {
    // Passing null leaves no entry picked; composables that read this state recompose after the
    // write.
    state.value = entry
}

private fun setSearchText(state: MutableState<String>, text: String) {
    state.value = text
}

/**
 * Reading value during composition subscribes the caller, so it recomposes whenever the state is
 * replaced.
 */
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
