package com.selderel.termio.store

import com.selderel.termio.model.SessionsBoard
import kotlinx.coroutines.flow.Flow

/**
 * Where the Sessions board comes from. A fetch/stream throws on a real failure
 * (unreachable, auth, HTTP error) so the source itself stays honest about failure.
 */
interface SessionsSource {
    /** One-shot board fetch, optionally scoped to a single daemon. */
    suspend fun fetchBoard(daemonId: Int? = null): SessionsBoard

    /**
     * Live board stream, optionally scoped to a single daemon. [onReconnecting] reports
     * whether the stream is currently reconnecting.
     */
    fun boardStream(
        daemonId: Int? = null,
        onReconnecting: ((Boolean) -> Unit)? = null,
    ): Flow<SessionsBoard>
}
