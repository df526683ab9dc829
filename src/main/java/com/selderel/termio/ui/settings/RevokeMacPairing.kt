package com.selderel.termio.ui.settings

import com.selderel.termio.model.DaemonEntry
import com.selderel.termio.store.DaemonStore

/**
 * Confirmed removal: revoke the pairing and clear the pending target. On failure the
 * error message is shown and the pending target is cleared as well.
 */
internal suspend fun removeMacDaemon(
    daemonStore: DaemonStore,
    daemon: DaemonEntry,
    removeFailedMessage: String,
    isRemoving: (Boolean) -> Unit,
    onError: (String?) -> Unit,
    onFinish: () -> Unit,
) {
    // Set before the suspending call, so the in-progress flag covers the whole revoke.
    isRemoving(true)
    onError(null)
    try {
        daemonStore.revoke(daemon)
        onFinish()
    } catch (e: Exception) {
        onError(removeFailedMessage)
        // Cleared on failure too, so either outcome drops the pending target.
        onFinish()
    }
    isRemoving(false)
}
