/*
 * Promotes a coworker to manager through the store, passing the group's coworkers along, and puts
 * a failure's message into restoreError.
 */
package com.selderel.termio.ui.crews

import androidx.compose.runtime.MutableState
import com.selderel.termio.model.CrewProjectGroup
import com.selderel.termio.model.SessionRow
import com.selderel.termio.store.SessionsStore

/** Promote a live coworker to be the crew's manager. */
internal suspend fun restoreCoworkerAsManager(
    store: SessionsStore,
    project: String,
    coworker: SessionRow,
    group: CrewProjectGroup,
    restoreError: MutableState<String?>,
    restoring: MutableState<Boolean>
) {
    try {
        store.promoteCoworkerToManager(project, coworker, group.coworkers)
    } catch (e: Exception) {
        restoreError.value = e.message
    } finally {
        // The finally block clears restoring after success or failure, but this function never
        // sets it.
        restoring.value = false
    }
}
