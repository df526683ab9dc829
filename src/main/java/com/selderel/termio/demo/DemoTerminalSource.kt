/*
 * Provides a static terminal snapshot for demo mode: the initial fetch returns fixed text at
 * sequence 1, the frame stream never emits, and refresh yields null.
 */
package com.selderel.termio.demo

import com.selderel.termio.model.SnapshotStreamEvent
import com.selderel.termio.network.SnapshotInitial
import com.selderel.termio.store.SnapshotSource
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class DemoTerminalSource : SnapshotSource {
    /**
     * trimIndent removes the shared leading indent and the blank first and last lines, leaving the
     * text flush-left.
     */
    private val content = """
        Atlas · Launch checklist

        ✓ Onboarding path reviewed
        ✓ Six active panes prepared
        ✓ Agent Team roster aligned
        ● Board state mix verified
        ✓ Inbox walkthrough ready

        Demo mode · local sample data only
    """.trimIndent()

    override suspend fun initialSnapshot() = SnapshotInitial(
        content = content,
        seq = 1,
    )

    // The demo snapshot is static: emit nothing and stay open until cancelled.
    override fun frames(sinceSeq: () -> Int?, onReconnecting: (Boolean) -> Unit): Flow<SnapshotStreamEvent> = flow {
        // Neither sinceSeq nor onReconnecting is ever called, so no reconnect state is reported.
        awaitCancellation()
    }

    override suspend fun refresh(): String? = null
}
