/*
 * Closes an agent group through the store and calls onBack only on success; if the call throws,
 * its message goes into actionError and onBack is skipped.
 */
package com.selderel.termio.ui.crews

import androidx.compose.runtime.MutableState
import com.selderel.termio.model.CrewProjectGroup
import com.selderel.termio.store.SessionsStore

internal suspend fun closeGroup(
    store: SessionsStore,
    crewGroup: CrewProjectGroup,
    onBack: () -> Unit,
    actionError: MutableState<String?>,
) {
    try {
        store.closeAgentGroup(crewGroup)
        onBack()
    } catch (e: Exception) {
        actionError.value = e.message
    }
}
