/*
 * Draws one session row in the crew picker. The row's role comes from the current selection, and
 * isLocked decides whether it can be edited. Two remembered action objects pass taps back into the
 * shared selection, bind and error states.
 */
package com.selderel.termio.ui.crews

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.selderel.termio.model.CrewSelection
import com.selderel.termio.model.SessionRow

@Composable
fun LazyItemScope.SessionRowItem(index: Int, rows: List<SessionRow>, currentCrewId: String?, selectionState: MutableState<CrewSelection>, didBindState: MutableState<Boolean>, errorMsgState: MutableState<String?>) {
    // The index must be valid for rows.
    val row = rows[index]
    val role = selectionValue(selectionState).roleOf(row.paneId)
    val locked = isLocked(currentCrewId, row)
    // The keys are only currentCrewId and row. The actions read the selection when invoked, so a
    // cached instance still acts on the latest selection.
    val onChoose = remember(currentCrewId, row) { ChooseManagerAction(row, currentCrewId, selectionState, didBindState, errorMsgState) }
    val onToggle = remember(currentCrewId, row) { ToggleCoworkerAction(row, currentCrewId, selectionState, didBindState, errorMsgState) }
    SelectPaneRow(
        row = row,
        role = role,
        locked = locked,
        onChooseManager = onChoose,
        onToggleCoworker = onToggle,
    )
}
