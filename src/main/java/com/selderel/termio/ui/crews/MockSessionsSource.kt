/*
 * SessionsSource that never touches the network; both reads resolve to the board passed in or,
 * when there is none, to MockTmuxSourceState.currentBoard() at the moment of the call.
 */
package com.selderel.termio.ui.crews

import com.selderel.termio.model.SessionsBoard
import com.selderel.termio.store.SessionsSource
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Offline sessions board: the given [board] (demo mode), else the mock fleet of
 * [MockTmuxSourceState], so mock renames and restores show up on the next read.
 */
class MockSessionsSource(private val board: SessionsBoard? = null) : SessionsSource {
    /** daemonId is ignored; every daemon sees the same board. */
    override suspend fun fetchBoard(daemonId: Int?): SessionsBoard = board ?: MockTmuxSourceState.currentBoard()

    /**
     * onReconnecting is never invoked, and later board changes are not emitted; they appear only
     * on a new stream or a fresh fetchBoard.
     */
    override fun boardStream(daemonId: Int?, onReconnecting: ((Boolean) -> Unit)?): Flow<SessionsBoard> = flow {
        emit(fetchBoard(daemonId))
        // Stays open after the one emission, like a live stream.
        awaitCancellation()
    }
}
