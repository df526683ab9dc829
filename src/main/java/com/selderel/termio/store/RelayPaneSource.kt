package com.selderel.termio.store

import com.selderel.termio.model.PaneEntry
import com.selderel.termio.network.RelayClient
import kotlinx.coroutines.flow.Flow

/**
 * [PaneSource] over the cloud relay: a thin veneer over
 * [RelayClient] — list panes, read the paired Mac's machine
 * name (may be null), open the pane-list stream. Owns no
 * mutable state.
 */
class RelayPaneSource(private val relay: RelayClient) : PaneSource {
    /**
     * A null daemonId is passed through unchanged.
     */
    override suspend fun fetchPanes(daemonId: Int?): List<PaneEntry> = relay.panes(daemonId)

    /**
     * Only machineName is kept; a failing connectedMac call throws rather than returning null.
     */
    override suspend fun fetchConnectedMacName(): String? = relay.connectedMac().machineName

    override fun paneListStream(daemonId: Int?): Flow<List<PaneEntry>> =
        relay.paneListStream(daemonId)
}
