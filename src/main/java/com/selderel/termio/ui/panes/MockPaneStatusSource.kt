/*
 * Replays a fixed map of pane statuses as a stream of status updates, one per pane, then keeps the
 * stream open.
 */
package com.selderel.termio.ui.panes

import com.selderel.termio.model.PaneStatus
import com.selderel.termio.model.PaneStatusUpdate
import com.selderel.termio.store.PaneStatusSource
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class MockPaneStatusSource(
    private val statuses: Map<String, PaneStatus> = MockPaneFixtures.statuses,
) : PaneStatusSource {
    override fun statusStream(): Flow<PaneStatusUpdate> =
        flow {
            // Emits in the map's iteration order, each update tagged "pane-status" with the pane
            // id and its status.
            statuses.forEach { (paneId, status) ->
                emit(
                    PaneStatusUpdate(
                        "pane-status",
                        paneId,
                        status,
                    ),
                )
            }
            awaitCancellation()
        }
}
