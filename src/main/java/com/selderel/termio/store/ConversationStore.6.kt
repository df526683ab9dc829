package com.selderel.termio.store

import com.selderel.termio.model.ConversationEntry
import com.selderel.termio.model.UserEntryFailureState
import com.selderel.termio.network.RelayError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ConversationStore @JvmOverloads constructor(
    private val outbox: Outbox? = null,
    private val now: () -> Long = { System.currentTimeMillis() },
) : AccountScopedStore {
    private var scope: CoroutineScope? = null

    private val entries = ArrayList<ConversationEntry>()

    // Observable UI state.
    private val _ui = MutableStateFlow(UiState())

    // In-flight retry/notice jobs, keyed by entry id.
    private val retryJobs = HashMap<String, Job>()
    // Delay before each hidden retry, indexed by attempt - 1.
    private val autoRetryIntervalsMs: LongArray

    private fun scheduleAutoRetry(entryId: String, attempt: Int) {
        // Attempts are 1-based. With three intervals, attempts 1 to 3 run and attempt 4 ends the
        // chain.
        if (attempt > autoRetryIntervalsMs.size) return
        val scope = this.scope ?: return
        retryJobs[entryId] = scope.launch {
            delay(autoRetryIntervalsMs[attempt - 1])
            if (!isActive) return@launch
            // Drop this job's map entry before retrying. A failed retry stores the next attempt's
            // job under the same id, and removing it afterwards would discard that job.
            retryJobs.remove(entryId)
            performAutoRetry(entryId, attempt)
        }
    }

    private suspend fun performAutoRetry(entryId: String, attempt: Int) {
        val i = entries.indexOfFirst { it.id == entryId }
        if (i < 0) return
        val e = (entries[i] as? ConversationEntry.User)?.entry ?: return
        // Skip entries that are no longer marked failed.
        if (e.failureState == null) return
        if (e.failureState is UserEntryFailureState.DeliveryUnknown) return // Indeterminate entries are not retried silently

        // Hidden move back to pending.
        entries[i] = ConversationEntry.User(e.copy(failureState = null))
        publish()

        try {
            outbox?.markInflight(e.id)
            deliver(e.id, e.text, e.localImageData ?: emptyList())
            outbox?.confirm(e.id)
        } catch (offline: RelayError.DaemonOffline) {
            outbox?.markFailed(e.id, offline.reason ?: "daemon_offline")
            // Keep the first offline timestamp across repeated failures.
            _ui.value = _ui.value.copy(
                offline = true,
                offlineReason = offline.reason,
                offlineSinceMs = _ui.value.offlineSinceMs ?: now(),
            )
            markFailure(e.id, daemonOfflineReason(offline.reason))
        } catch (delivery: RelayError.IndeterminateDelivery) {
            // Delivery outcome is unknown: record it and schedule the soft notice.
            outbox?.markUnknown(e.id, delivery.underlying.message ?: "indeterminate")
            scheduleIndeterminateSoftNotice(e.id)
        } catch (error: Exception) {
            outbox?.markFailed(e.id, error.message ?: "send failed")
            markFailure(e.id, error.message ?: "Failed to deliver")
            // Only generic errors chain another retry. Offline and indeterminate outcomes end the
            // chain.
            scheduleAutoRetry(entryId, attempt + 1)
        }
    }

    private fun scheduleIndeterminateSoftNotice(entryId: String) {
        val scope = this.scope ?: return
        // Cancel any pending auto-retry for this entry, so only one job per id is tracked and a
        // retry cannot run alongside the notice.
        retryJobs[entryId]?.cancel()
        retryJobs[entryId] = scope.launch {
            // The Indeterminate notice appears 28s after the affected send.
            delay(28_000L)
            if (!isActive) return@launch
            retryJobs.remove(entryId)
            resolveIndeterminate(entryId)
        }
    }

}
