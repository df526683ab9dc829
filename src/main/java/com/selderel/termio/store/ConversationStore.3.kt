package com.selderel.termio.store

import com.selderel.termio.model.ConversationEntry
import com.selderel.termio.model.UserEntry
import com.selderel.termio.network.RelayError
import com.selderel.termio.telemetry.TelemetryClient
import com.selderel.termio.telemetry.TelemetryMetaValue
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Conversation model for one agent pane (`paneId`).
 */
class ConversationStore(
    val paneId: String,
    private val daemonId: Int? = null,
    private val outbox: Outbox? = null,
    private val now: () -> Long = { System.currentTimeMillis() },
) : AccountScopedStore {

    private var sendTick: Int = 0
    private val entries = ArrayList<ConversationEntry>()
    private val _ui = MutableStateFlow(UiState())

    /**
     * Records the user's message, queues it in the outbox, delivers it and records the
     * outcome, including the offline, indeterminate and failure branches.
     */
    suspend fun send(text: String, images: List<ByteArray> = emptyList()) {
        // One UUID keys both the conversation entry and its outbox record.
        val entryUuid = UUID.randomUUID().toString()
        val entry = UserEntry(
            uuid = entryUuid,
            paneId = paneId,
            text = text,
            // null when the message carries no images
            images = if (images.isEmpty()) null else images,
            createdAtMs = now(),
        )
        // The entry is appended and published before delivery, so it stays visible whether
        // delivery succeeds or fails.
        entries += ConversationEntry.User(entry)
        publish()
        // Mark a send as in flight.
        sendTick += 1
        _ui.value = _ui.value.copy(sendInFlight = true)
        TelemetryClient.log(
            event = "message_sent",
            metadata = buildMap {
                // daemon_id is left out of the metadata when null.
                if (daemonId != null) put("daemon_id", TelemetryMetaValue.IntVal(daemonId))
            },
        )

        // Queue the entry in the outbox before delivering it; it is confirmed on delivery
        // and marked failed or unknown otherwise.
        outbox?.enqueue(entryUuid, paneId, daemonId, text, images, entry.createdAtMs)
        // markInflight sits inside the try, so a failure there is caught like a delivery failure
        // and the finally block still clears sendInFlight.
        try {
            outbox?.markInflight(entryUuid)
            deliver(entryUuid, text, images, )
            outbox?.confirm(entryUuid)
            // Delivered: clear the offline and error state.
            _ui.value = _ui.value.copy(daemonOffline = false, sendError = false, offlineReason = null, offlineSinceMs = null)
        } catch (e: RelayError.DaemonOffline) {
            // Rejected because the daemon is offline: mark the outbox entry failed and show
            // the offline state with the daemon-supplied reason.
            outbox?.markFailed(entryUuid, e.reason ?: "daemon_offline")
            // offlineReason is overwritten on every offline rejection, even with null.
            _ui.value = _ui.value.copy(
                daemonOffline = true,
                offlineReason = e.reason,
                // Keep the time the daemon was first seen offline.
                offlineSinceMs = _ui.value.offlineSinceMs ?: now(),
            )
            // The outbox gets the raw reason or "daemon_offline", while the entry gets
            // daemonOfflineReason's mapping.
            markFailure(entryUuid, daemonOfflineReason(e.reason))
        } catch (e: RelayError.IndeterminateDelivery) {
            // The daemon may or may not have received the message: mark it unknown rather
            // than failed, and schedule the soft notice.
            outbox?.markUnknown(entryUuid, e.underlying.message ?: "indeterminate")
            // Unlike the generic branch, there is no markFailure, error flash or auto-retry here,
            // since the message may already have arrived.
            scheduleIndeterminateSoftNotice(entryUuid)
        } catch (e: Exception) {
            // Generic delivery failure.
            outbox?.markFailed(entryUuid, e.message ?: "send failed")
            markFailure(entryUuid, e.message ?: "Failed to deliver")
            flashError("Failed to deliver — tap Retry")
            scheduleAutoRetry(entryUuid, attempt = 1)
        } finally {
            // Releases in-flight state.
            _ui.value = _ui.value.copy(sendInFlight = false)
        }
    }
}
