package com.selderel.termio.store

import com.selderel.termio.model.SnapshotStreamEvent
import com.selderel.termio.network.RelayClient
import com.selderel.termio.network.SnapshotInitial
import kotlinx.coroutines.flow.Flow

/**
 * [SnapshotSource] over the cloud relay for one pane: relays
 * [RelayClient.paneSnapshot]/[RelayClient.paneSnapshotStream] verbatim.
 *
 * Scoped to the pane and its daemon. `daemonId` supplies the daemon;
 * the default is a null-returning closure.
 */
class RelaySnapshotSource(
    private val relay: RelayClient,
    private val paneId: String,
    /** Defaulted daemonId provider. */
    private val daemonId: () -> Int? = { null },
) : SnapshotSource {
    // The provider is called on each invocation, so a changed daemon applies to the next fetch.
    override suspend fun initialSnapshot(): SnapshotInitial =
        relay.paneSnapshotInitial(paneId, daemonId = daemonId())

    // The provider is passed unevaluated, unlike initialSnapshot, so the relay decides when to
    // read it.
    override fun frames(
        sinceSeq: () -> Int?,
        onReconnecting: (Boolean) -> Unit,
    ): Flow<SnapshotStreamEvent> =
        relay.paneSnapshotStream(paneId, onReconnecting, sinceSeq, daemonId)

    // Any failure yields null, the same as a relay that returns no snapshot.
    override suspend fun refresh(): String? =
        runCatching { relay.paneSnapshot(paneId, daemonId = daemonId()) }.getOrNull()
}
