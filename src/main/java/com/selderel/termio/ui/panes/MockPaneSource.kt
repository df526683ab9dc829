/*
 * Serves a fixed pane list and machine name as a PaneSource, ignoring the daemon id on every call.
 */
package com.selderel.termio.ui.panes

import com.selderel.termio.model.PaneEntry
import com.selderel.termio.store.PaneSource
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class MockPaneSource(
    private val panes: List<PaneEntry> = MockPaneFixtures.panes,
    private val connectedMachineName: String = "Mock Mac",
) : PaneSource {
    override suspend fun fetchPanes(daemonId: Int?): List<PaneEntry> = panes

    override suspend fun fetchConnectedMacName(): String = connectedMachineName

    override fun paneListStream(daemonId: Int?): Flow<List<PaneEntry>> =
        flow {
            emit(panes)
            // Suspends after the single emission so the stream stays open instead of completing
            // until the collector is cancelled.
            awaitCancellation()
        }
}
