package com.selderel.termio.store

import com.selderel.termio.model.ConversationEntry
import com.selderel.termio.network.RelayError
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

class ConversationStore(
    private val outbox: Outbox?,
) : AccountScopedStore {

    private val entries = ArrayList<ConversationEntry>()
    private val _ui = MutableStateFlow(UiState())
    private val retryJobs = HashMap<String, Job>()
    private val now: () -> Long = { System.currentTimeMillis() }

    suspend fun discardAllFailedMessages() {
        val failedIDs = entries.mapNotNull { entry ->
            when (entry) {
                is ConversationEntry.User -> entry.entry.id.takeIf { entry.entry.failureState != null }
                else -> null
            }
        }
        // Failed IDs are gathered first, so the loop does not walk `entries` while each discard
        // runs.
        for (id in failedIDs) {
            discardFailedMessage(id)
        }
    }

    suspend fun retry(entryId: String) {
        // A pending retry job for this entry is cancelled first so it cannot fire during this
        // retry.
        retryJobs.remove(entryId)?.cancel()
        val index = entries.indexOfFirst { it.id == entryId }
        if (index < 0) return
        val prior = (entries[index] as? ConversationEntry.User)?.entry ?: return
        // Failure state is cleared and published before delivery, so the entry shows as pending
        // while sending.
        entries[index] = ConversationEntry.User(
            prior.copy(failureState = null),
        )
        publish()

        // In-memory images first, then whatever the outbox persisted for this entry.
        val images: List<ByteArray> =
            prior.localImageData
                ?: outbox?.byUuid(prior.id)?.let { outbox!!.loadImages(it) }
                ?: emptyList()
        try {
            outbox?.markInflight(id = prior.id)
            deliver(entryUuid = prior.id, text = prior.text, images = images)
            outbox?.confirm(prior.id)
        } catch (e: RelayError.DaemonOffline) {
            outbox?.markFailed(id = prior.id, error = e.reason ?: "daemon_offline")
            _ui.value = _ui.value.copy(
                isDaemonOffline = true,
                daemonOfflineReason = e.reason,
                offlineSinceMs = _ui.value.offlineSinceMs ?: now(),
            )
            markFailure(prior.id, daemonOfflineReason(e.reason))
        } catch (e: RelayError.IndeterminateDelivery) {
            outbox?.markUnknown(id = prior.id, error = e.underlying.message ?: "indeterminate")
            scheduleIndeterminateSoftNotice(prior.id)
        } catch (e: Exception) {
            outbox?.markFailed(id = prior.id, error = e.message ?: "send failed")
            markFailure(prior.id, e.message ?: "Failed to deliver")
        }
    }

    suspend fun resendEdited(oldEntryId: String, newText: String) {
        // An offline check happens before anything is removed, so a rejected edit keeps the old
        // entry.
        if (_ui.value.isDaemonOffline) {
            flashError("Can't send while Termio is unavailable")
            return
        }
        val oldIndex = entries.indexOfFirst { it.id == oldEntryId }
        val oldEntry = (entries.getOrNull(oldIndex) as? ConversationEntry.User)?.entry
        // Images are read before the old entry is removed and its outbox record discarded below.
        val carriedImages: List<ByteArray> =
            oldEntry?.localImageData
                ?: outbox?.byUuid(oldEntryId)?.let { outbox!!.loadImages(it) }
                ?: emptyList()

        if (oldIndex >= 0) {
            entries.removeAt(oldIndex)
            publish()
        }
        outbox?.discard(oldEntryId)
        send(newText, carriedImages)
    }

}
