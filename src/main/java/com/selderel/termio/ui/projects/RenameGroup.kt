/*
 * Sends a rename to the store and turns the outcome into UI state. On success it clears the rename
 * target and shows a snackbar. On failure it sets an error message.
 */
package com.selderel.termio.ui.projects

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selderel.termio.R
import com.selderel.termio.model.CrewProjectGroup
import com.selderel.termio.network.RelayError
import com.selderel.termio.store.SessionsStore
import com.selderel.termio.ui.designsystem.TermioSnackbarState

internal suspend fun renameGroup(
    target: CrewProjectGroup,
    store: SessionsStore,
    snackbar: TermioSnackbarState,
    context: Context,
    renameFailureMessage: String,
    renameText: MutableState<String>,
    renameTarget: MutableState<CrewProjectGroup?>,
    actionError: MutableState<String?>,
    renameInFlight: MutableState<Boolean>,
) {
    try {
        // The name is read once before the store call. The snackbar reads renameText again
        // afterwards.
        val name = renameText.value
        if (target.isAgentGroup) store.renameAgentGroup(target, name)
        else store.renameCrew(target, name)
        renameTarget.value = null
        snackbar.show(context.getString(R.string.window_name_renamed, renameText.value))
    } catch (e: Exception) {
        // A daemon-capability error gets a message with the machine and version filled in, using
        // fallbacks when either is missing. Any other Exception gets the caller's generic message.
        val msg = if (e is RelayError.DaemonCapabilityRequired) {
            context.getString(
                R.string.window_name_update_required,
                e.machineName ?: "Mac",
                e.currentVersion ?: "unknown",
                e.requiredVersion,
            )
        } else {
            renameFailureMessage
        }
        actionError.value = msg
    } finally {
        // Placing this in finally resets the in-flight flag after both success and a caught
        // Exception.
        renameInFlight.value = false
    }
}
