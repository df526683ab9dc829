/*
 * Removes a group through the store and stores the failure message, if any, in the shared error
 * state.
 */
package com.selderel.termio.ui.projects

import androidx.compose.runtime.MutableState

import com.selderel.termio.model.CrewProjectGroup
import com.selderel.termio.store.SessionsStore

internal suspend fun deleteGroup(
    target: CrewProjectGroup,
    store: SessionsStore,
    actionError: MutableState<String?>,
    deleting: MutableState<Set<String>>,
) {
    try {
        if (target.isAgentGroup) store.closeAgentGroup(target) else store.disbandProject(target.project)
    } catch (e: Exception) {
        actionError.value = e.message
    }
    // This line runs whether the store call succeeds or throws an Exception, so the project leaves
    // the deleting set in both cases.
    deleting.value = deleting.value - target.project
}
