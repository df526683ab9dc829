/*
 * Adapts a RelayClient to the AwaitingSource interface: both streams come straight from the relay,
 * and each send or dismiss call is forwarded with no state kept between calls.
 */
package com.selderel.termio.store

import com.selderel.termio.model.DaemonControlFrame
import com.selderel.termio.model.PaneStatusUpdate
import com.selderel.termio.network.RelayClient
import kotlinx.coroutines.flow.Flow

/** Relay-backed implementation of [AwaitingSource]. */
class RelayAwaitingSource(private val relay: RelayClient) : AwaitingSource {
    override fun statusStream(): Flow<PaneStatusUpdate> = relay.paneStatusAllStream()
    override fun controlStream(): Flow<DaemonControlFrame> = relay.daemonControlStream()

    /**
     * Keystrokes and text both go through relay.send and differ only in the fixed submitKey each
     * one passes.
     */
    override suspend fun sendKeystroke(paneId: String, value: String) =
        relay.send(paneId, value, submitKey = "ESC[13u")

    override suspend fun sendText(paneId: String, text: String) =
        relay.send(paneId, text, submitKey = "C-m")

    override suspend fun dismissPaneStatus(paneId: String, daemonId: Int?) =
        relay.dismissPaneStatus(paneId, daemonId)
}
