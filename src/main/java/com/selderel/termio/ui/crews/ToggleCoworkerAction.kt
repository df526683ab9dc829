/*
 * A reusable click handler that adds the row to, or removes it from, the coworker set.
 */
package com.selderel.termio.ui.crews

import androidx.compose.runtime.MutableState
import com.selderel.termio.model.CrewSelection
import com.selderel.termio.model.SessionRow

internal class ToggleCoworkerAction(
  private val row: SessionRow,
  private val currentCrewId: String?,
  private val selectionState: MutableState<CrewSelection>,
  private val didBindState: MutableState<Boolean>,
  private val errorMsgState: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    // Locked rows are skipped, and any toggle clears the earlier bind flag and error.
    if (!isLocked(currentCrewId, row)) {
      setSelection(selectionState, selectionValue(selectionState).toggleCoworker(row.paneId))
      setDidBind(didBindState, false)
      setErrorMsg(errorMsgState, null)
    }
  }
}
