package com.selderel.termio.ui.crews

import androidx.compose.runtime.MutableState

import com.selderel.termio.store.CrewActions
import com.selderel.termio.ui.subscription.PaywallPresenter

/**
 * Open a plain terminal pane (crew_id=null, provider="shell") through
 * [CrewActions.spawnAgent] / [CrewActions.spawnAgentOnDaemon], on the selected
 * Mac when one is given. The sheet closes once the spawn returns.
 */
internal suspend fun spawnPlainTerminal(
    selectedDaemonId: Int?,
    store: CrewActions,
    onDismiss: () -> Unit,
    paywallPresenter: PaywallPresenter,
    spawning: MutableState<Boolean>,
    spawnError: MutableState<String?>,
    plainTerminalLabel: MutableState<String>,
) {
    // Cleared only on failure; success dismisses the sheet instead.
    spawning.value = true
    spawnError.value = null
    try {
        // A blank or whitespace-only label is sent as null.
        val label = plainTerminalLabel.value.trim().ifEmpty { null }
        if (selectedDaemonId != null) {
            store.spawnAgentOnDaemon(null, "shell", label, selectedDaemonId)
        } else {
            store.spawnAgent(null, "shell", label)
        }
        // Success: close immediately.
        onDismiss()
    } catch (e: Exception) {
        spawning.value = false
        // When the paywall takes the error, the sheet closes without showing a message.
        if (!paywallPresenter.presentIfNeeded(e)) {
            spawnError.value = e.message ?: "Couldn't create terminal"
        } else {
            onDismiss()
        }
    }
}
