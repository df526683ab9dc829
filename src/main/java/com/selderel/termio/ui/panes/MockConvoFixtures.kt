/*
 * Holds a fixed three-entry transcript: a user message, a frozen reply and a second user message
 * marked as failed to send.
 */
package com.selderel.termio.ui.panes

import com.selderel.termio.model.ConversationEntry
import com.selderel.termio.model.FrozenEntry
import com.selderel.termio.model.UserEntry
import com.selderel.termio.model.UserEntryFailureState

object MockConvoFixtures {

    /**
     * Entries are in time order, each 1,000 ms after the previous; both user entries belong to
     * pane %2, while the frozen entry carries no pane id and stores its text as rawSnapshot with
     * an 8-second elapsed time.
     */
    val entries: List<ConversationEntry> = listOf(
        ConversationEntry.User(
            UserEntry(
                id = "u1",
                paneId = "%2",
                text = "Build the Android client with full iOS parity.",
                createdAtMs = 1_700_000_000_000
            )
        ),
        ConversationEntry.Frozen(
            FrozenEntry(
                id = "a1",
                sentAtMs = 1_700_000_001_000,
                frozenElapsedSec = 8.0,
                rawSnapshot = "Done — Phase 6 compiles. 128 tests green, assembleDebug OK. " +
                    "The composer sends to the live pane and the history dialog shows this transcript."
            )
        ),
        ConversationEntry.User(
            UserEntry(
                id = "u2",
                paneId = "%2",
                text = "and retry this one",
                createdAtMs = 1_700_000_002_000,
                failureState = UserEntryFailureState.SendFailed(reason = "No computer is paired")
            )
        )
    )
}
