/*
 * Asks the store to spawn a new manager for the project and records any failure message.
 */
package com.selderel.termio.ui.crews

import androidx.compose.runtime.MutableState
import com.selderel.termio.store.SessionsStore

/** Spawn a fresh manager for this crew. */
internal suspend fun spawnFreshManager(
    store: SessionsStore,
    project: String,
    restoreError: MutableState<String?>,
    restoring: MutableState<Boolean>
) {
    try {
        store.spawnFreshManager(project)
    } catch (e: Exception) {
        restoreError.value = e.message
    } finally {
        // This is cleared in finally, whether or not the spawn failed.
        restoring.value = false
    }
}
