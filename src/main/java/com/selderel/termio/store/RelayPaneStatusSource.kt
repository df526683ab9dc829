package com.selderel.termio.store

import com.selderel.termio.model.PaneStatusUpdate
import com.selderel.termio.network.RelayClient
import kotlinx.coroutines.flow.Flow

/**
 * [PaneStatusSource] over the cloud relay: relays
 * [RelayClient.paneStatusAllStream] verbatim.
 */
class RelayPaneStatusSource(private val relay: RelayClient) : PaneStatusSource {
    /**
     * One stream covers all panes, with no filtering here.
     */
    override fun statusStream(): Flow<PaneStatusUpdate> = relay.paneStatusAllStream()
}
