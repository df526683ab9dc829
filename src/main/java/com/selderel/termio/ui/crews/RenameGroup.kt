/*
 * Renames a group through the store using the current groupRenameText value, picking the
 * agent-group or crew call by isAgentGroup. On success it sets groupRenameOpen to false and shows
 * a snackbar with the new name; on failure it sets actionError. renameInFlight is reset in every
 * case.
 */
package com.selderel.termio.ui.crews

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selderel.termio.R
import com.selderel.termio.model.CrewProjectGroup
import com.selderel.termio.network.RelayError
import com.selderel.termio.store.SessionsStore
import com.selderel.termio.ui.designsystem.TermioSnackbarState

internal suspend fun renameGroup(
    crewGroup: CrewProjectGroup,
    store: SessionsStore,
    snackbar: TermioSnackbarState,
    context: Context,
    renameFailureMessage: String,
    groupRenameText: MutableState<String>,
    groupRenameOpen: MutableState<Boolean>,
    actionError: MutableState<String?>,
    renameInFlight: MutableState<Boolean>,
) {
    try {
        if (crewGroup.isAgentGroup) {
            store.renameAgentGroup(crewGroup, groupRenameText.value)
        } else {
            store.renameCrew(crewGroup, groupRenameText.value)
        }
        groupRenameOpen.value = false
        snackbar.show(context.getString(R.string.window_name_renamed, groupRenameText.value))
    } catch (e: Exception) {
        // DaemonCapabilityRequired errors get a message built from machineName, currentVersion and
        // requiredVersion, with fallbacks where the first two are null; any other exception gets
        // renameFailureMessage.
        val message = when (e) {
            is RelayError.DaemonCapabilityRequired ->
                context.getString(
                    R.string.window_name_update_required,
                    e.machineName ?: "Mac",
                    e.currentVersion ?: "unknown",
                    e.requiredVersion,
                )
            else -> renameFailureMessage
        }
        actionError.value = message
    } finally {
        renameInFlight.value = false
    }
}
