package com.selderel.termio.ui.settings

import androidx.compose.runtime.MutableState
import com.selderel.termio.model.DaemonEntry
import com.selderel.termio.store.DaemonStore

/**
 * Confirmed removal: revoke the pairing and clear the pending target. On failure the
 * error message is shown and the pending target is cleared as well.
 */
internal suspend fun revokeMacPairing(
    daemonStore: DaemonStore,
    daemon: DaemonEntry,
    removeFailedMsg: String,
    removing: MutableState<Boolean>,
    removeError: MutableState<String?>,
    pendingRemoval: MutableState<DaemonEntry?>,
) {
    // Set before the suspending call, so the in-progress flag covers the whole revoke.
    removing.value = true
    removeError.value = null
    try {
        daemonStore.revoke(daemon)
        pendingRemoval.value = null
    } catch (e: Exception) {
        removeError.value = removeFailedMsg
        // Cleared on failure too, so either outcome drops the pending target.
        pendingRemoval.value = null
    }
    removing.value = false
}
