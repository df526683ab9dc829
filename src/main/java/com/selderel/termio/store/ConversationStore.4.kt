package com.selderel.termio.store

import com.selderel.termio.model.ConversationEntry
import com.selderel.termio.network.RelayError
import com.selderel.termio.telemetry.FileSendTelemetry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

// This file is an excerpt of ConversationStore. It covers file sending, message delivery,
// agent stop and key sending, and retry and discard of failed messages.
// Members used here but declared in other parts of the class:
//   private fun publish()
//   suspend fun retry(entryId: String)
//   private fun flashError(message: String)
//   private fun showFileConfirmationPending(filename: String)
//   class FileDeliveryNotice
//   class UiState
class ConversationStore(
    private val paneId: String,
    private val source: ConversationSource,
    private val daemonId: Int? = null,
    private val outbox: Outbox? = null,
    /** Resolves the daemon id passed along with file uploads. */
    private val daemonIdForDelivery: () -> Int? = { daemonId },
) : AccountScopedStore {
    companion object

    private var scope: CoroutineScope? = null
    private val entries = mutableListOf<ConversationEntry>()
    /** Running retry jobs, keyed by entry id. */
    private val retryJobs = HashMap<String, Job>()

    private val _ui = MutableStateFlow(UiState())

    suspend fun sendFile(
        fileData: ByteArray,
        filename: String,
        mimeType: String,
        text: String = "",
    ) {
        _ui.value = _ui.value.copy(isSending = true)
        FileSendTelemetry.uploadInvoked()
        try {
            // Only the first returned path is used; an empty result leaves the path null.
            val filePath = source.uploadFile(
                paneId, fileData, filename, mimeType, text, daemonIdForDelivery(),
            ).firstOrNull()
            val notice = FileDeliveryNotice(
                filename = filename,
                path = filePath,
            )
            _ui.value = _ui.value.copy(
                fileDeliveryNotice = notice,
                isFileConfirmationPending = false,
                isFileConfirmationDelayed = false,
                pendingFileName = null,
            )
            // The notice goes out in its own coroutine so this call does not wait for it; with no
            // scope, no notice is sent.
            scope?.launch { sendFileNotice(notice) }
        } catch (error: RelayError.DaemonOffline) {
            flashError("File was not delivered: ${error.reason ?: "daemon offline"}")
        } catch (error: RelayError.FileDeliveryPending) {
            showFileConfirmationPending(filename)
            // Pending delivery also starts a follow-up, while indeterminate delivery below only
            // shows the pending state.
            scope?.launch { sendFileFollowUp(error, filename) }
        } catch (_: RelayError.IndeterminateDelivery) {
            showFileConfirmationPending(filename)
        } catch (error: Exception) {
            flashError("File was not delivered: ${error.message ?: "delivery failed"}")
        } finally {
            // Runs on every exit path, including the caught failures, so the sending flag never
            // stays set after this call.
            _ui.value = _ui.value.copy(isSending = false)
        }
    }

    fun reportFileSelectionFailure(message: String) {
        flashError(message)
    }

    @Throws(RelayError::class)
    private suspend fun deliver(entryUuid: String, text: String, images: List<ByteArray>) {
        if (images.isEmpty()) {
            source.send(paneId, text, entryUuid, "C-m", daemonId)
            return
        }
        source.uploadImages(
            paneId = paneId,
            images = images,
            mimeTypes = List(images.size) { "image/jpeg" },
            text = text,
            entryUuid = entryUuid,
            daemonId = daemonId,
        )
    }

    /** Asks the source to stop the agent. Failures are ignored. */
    suspend fun stopAgent() {
        runCatching { source.stopAgent(paneId) }
    }

    /** Sends key sequences to the agent. Failures are ignored. */
    suspend fun sendKey(keys: List<String>) {
        runCatching { source.sendKey(paneId, keys) }
    }

    fun retryAll() {
        // Retries only failed user entries that have an id, each in its own coroutine, and none
        // without a scope.
        entries.mapNotNull { (it as? ConversationEntry.User)?.entry }
            .filter { it.failureState != null }
            .mapNotNull { it.id }
            .forEach { retryId -> scope?.launch { retry(retryId) } }
    }

    suspend fun discardFailedMessage(entryId: String) {
        val matches = entries.any { entry ->
            val userEntry = (entry as? ConversationEntry.User)?.entry ?: return@any false
            userEntry.id == entryId && userEntry.failureState != null
        }
        // Only a user entry with that id that has a failure state can be discarded.
        if (!matches) return
        // The running retry is cancelled before the outbox entry is discarded.
        retryJobs.remove(entryId)?.cancel()
        outbox?.discard(entryId)
        // Publishes only when an entry was actually removed.
        if (entries.removeAll { it.id == entryId }) {
            publish()
        }
    }

}
