/*
 * Asks the store to add crew workers and reports progress through Compose state, clearing the
 * error and done flags first and setting them from the outcome.
 */
package com.selderel.termio.ui.crews

import androidx.compose.runtime.MutableState
import com.selderel.termio.model.CrewRoomGate
import com.selderel.termio.store.SessionsStore
import com.selderel.termio.ui.subscription.PaywallPresenter

internal suspend fun addWorker(
    workerCount: Int,
    store: SessionsStore,
    addCrewId: String,
    paywall: PaywallPresenter,
    addingWorker: MutableState<Boolean>,
    addWorkerError: MutableState<String?>,
    addWorkerDone: MutableState<Boolean>,
    addWorkerModel: MutableState<String>
) {
    // The count requested is derived from the current worker count.
    val next = CrewRoomGate.nextAddCount(workerCount)
    addingWorker.value = true
    addWorkerError.value = null
    addWorkerDone.value = false
    try {
        val result = store.crew.addCoworker(addCrewId, null, addWorkerModel.value, next)
        addWorkerDone.value = true
        store.load()
        // A partial add still counts as done but leaves a retry message.
        if (result.partial) {
            addWorkerError.value = "Added ${result.spawnedCount} of ${result.requestedCount} — tap again to balance"
        }
    } catch (e: Exception) {
        store.load()
        // Errors the paywall handles show no message.
        if (!paywall.presentIfNeeded(e)) {
            addWorkerError.value = e.message ?: "Add worker failed"
        }
    }
    addingWorker.value = false
}
