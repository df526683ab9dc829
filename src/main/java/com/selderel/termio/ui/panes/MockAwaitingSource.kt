/*
 * Supplies a fixed pane-status feed for two awaiting panes and ignores every write. statusStream
 * emits two PaneStatusUpdate values in order and then suspends, controlStream completes at once
 * with nothing, and sendKeystroke and sendText return without effect, so nothing a user presses
 * changes the emitted state.
 */
package com.selderel.termio.ui.panes

import com.selderel.termio.model.AwaitingOption
import com.selderel.termio.model.DaemonControlFrame
import com.selderel.termio.model.PaneStatus
import com.selderel.termio.model.PaneStatusUpdate
import com.selderel.termio.model.SelectionStyle
import com.selderel.termio.store.AwaitingSource
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow

class MockAwaitingSource : AwaitingSource {
    /**
     * Emits two awaiting panes, %2 and %103, each with a numbered option list.
     */
    override fun statusStream(): Flow<PaneStatusUpdate> = flow {
        // Each AwaitingOption pairs a number with a label and the same number as a string, and
        // both panes use SelectionStyle.NUMBERED.
        emit(
            PaneStatusUpdate(
                type = "pane-status",
                paneId = "%2",
                status = PaneStatus.Awaiting(
                    options = listOf(
                        AwaitingOption(1, "Yes, apply the fix", "1"),
                        AwaitingOption(2, "Yes, and run tests", "2"),
                        AwaitingOption(3, "No, let me review first", "3")
                    ),
                    question = "Apply the login-regression fix to AuthState.kt?",
                    selectionStyle = SelectionStyle.NUMBERED
                )
            )
        )
        emit(
            PaneStatusUpdate(
                type = "pane-status",
                paneId = "%103",
                status = PaneStatus.Awaiting(
                    options = listOf(
                        AwaitingOption(1, "Approve the bind", "1"),
                        AwaitingOption(2, "Reject", "2")
                    ),
                    question = "Coworker wants to bind the crew — approve?",
                    selectionStyle = SelectionStyle.NUMBERED
                )
            )
        )
        // Never completes.
        awaitCancellation()
    }

    /**
     * Completes immediately, so a collector of control frames finishes without receiving any.
     */
    override fun controlStream(): Flow<DaemonControlFrame> = emptyFlow()

    /**
     * Both senders accept any pane id, including ones never emitted above, and do nothing; unlike
     * the other sources there is no read-only check here.
     */
    override suspend fun sendKeystroke(paneId: String, value: String) = Unit
    override suspend fun sendText(paneId: String, text: String) = Unit
}
