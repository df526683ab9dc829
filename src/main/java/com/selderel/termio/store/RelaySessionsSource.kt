package com.selderel.termio.store

import com.selderel.termio.model.SessionsBoard
import com.selderel.termio.network.RelayClient
import kotlinx.coroutines.flow.Flow

/** Relays the daemon sessions-board calls verbatim. */
class RelaySessionsSource(private val relay: RelayClient) : SessionsSource {
    override suspend fun fetchBoard(daemonId: Int?): SessionsBoard =
        relay.fetchSessionsBoard(daemonId)

    /**
     * onReconnecting is handed to the relay unchanged.
     */
    override fun boardStream(
        daemonId: Int?,
        onReconnecting: ((Boolean) -> Unit)?,
    ): Flow<SessionsBoard> = relay.sessionsStream(daemonId, onReconnecting)
}
