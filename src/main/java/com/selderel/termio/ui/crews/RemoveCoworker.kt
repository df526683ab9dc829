/*
 * Removes a coworker's pane by a route chosen from the group kind, and stores any failure message
 * in the given state.
 */
package com.selderel.termio.ui.crews

import androidx.compose.runtime.MutableState
import com.selderel.termio.model.CrewProjectGroup
import com.selderel.termio.model.SessionRow
import com.selderel.termio.store.SessionsStore

internal suspend fun removeCoworker(
    group: CrewProjectGroup?,
    store: SessionsStore,
    row: SessionRow,
    actionError: MutableState<String?>
) {
    try {
        // A null group takes the else branch.
        if (group?.isAgentGroup == true || group?.isLooseWindow == true) {
            store.crew.killPane(row.paneId)
            // Only this branch reloads here.
            store.load()
        } else {
            store.removeCoworker(row.project, row.paneId)
        }
    } catch (e: Exception) {
        actionError.value = e.message
    }
}
