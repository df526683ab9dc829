package com.selderel.termio.push

/**
 * Where a tapped push should land.
 */
sealed interface PushDestination {
    /** `task_done` with a paneId → open the completed pane's terminal. */
    data class TerminalPane(val paneId: String) : PushDestination

    /**
     * Inbox push: drill into the top-level agent's inbox.
     */
    data class Inbox(val agentSlug: String) : PushDestination

    /** Any other paneId-bearing push → open approvals. */
    data class Approval(val paneId: String) : PushDestination

    /** Push whose type starts with `trial_`. */
    data object Trial : PushDestination
}
