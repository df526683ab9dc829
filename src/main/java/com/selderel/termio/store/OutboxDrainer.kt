package com.selderel.termio.store

import com.selderel.termio.network.RelayError
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Serialises offline outbox drains. Each pending row transitions
 * `pending -> inflight -> confirmed` (or to `failed` / `unknown` on error).
 */
class OutboxDrainer(
    private val outbox: Outbox,
    private val sender: OutboxSender
) {
    interface OutboxSender {
        /**
         * Send one outbox row. Throw on failure (transient or terminal).
         */
        @Throws(RelayError::class)
        suspend fun send(
            paneId: String,
            text: String,
            images: List<ByteArray>,
            entryUuid: String,
            daemonId: Int?
        )
    }

    private val drainMutex = Mutex()

    suspend fun drain() {
        // Overlapping drain() calls run one at a time. The mutex is not reentrant, so drain() must
        // not be called from send().
        drainMutex.withLock {
            outbox.all().forEach { row ->
                if (row.state != "pending" && row.state != "failed") return@forEach
                if (row.attempts >= MAX_DRAIN_ATTEMPTS) return@forEach
                // Marked before sending: a crash mid-send leaves the row inflight, and later
                // drains skip it.
                outbox.markInflight(row.entryUuid)
                try {
                    val images = outbox.loadImages(row)
                    sender.send(
                        paneId = row.paneId,
                        text = row.text,
                        images = images,
                        entryUuid = row.entryUuid,
                        daemonId = row.daemonId
                    )
                    outbox.confirm(row.entryUuid)
                } catch (e: RelayError.DaemonOffline) {
                    // Daemon is offline — mark this row failed and stop the drain.
                    outbox.markFailed(row.entryUuid, e.reason ?: "daemon_offline")
                    // Returns from drain() itself, not just this row; the remaining rows keep
                    // their state for the next drain.
                    return
                } catch (e: RelayError.IndeterminateDelivery) {
                    // Delivery outcome is unknown: record it as such instead of retrying.
                    outbox.markUnknown(row.entryUuid, e.underlying.message ?: "indeterminate")
                } catch (e: Exception) {
                    outbox.markFailed(row.entryUuid, e.message ?: "send failed")
                }
            }
        }
    }

    companion object {
        const val MAX_DRAIN_ATTEMPTS = 5
    }
}
