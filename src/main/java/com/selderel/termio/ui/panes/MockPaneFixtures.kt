package com.selderel.termio.ui.panes

import com.selderel.termio.model.PaneEntry
import com.selderel.termio.model.PaneStatus

/**
 * Every paneId in panes has exactly one entry in statuses.
 */
object MockPaneFixtures {

    /**
     * Four panes sit in session "agents", window 0, pane indexes 0–3. %5 is alone in "work" window
     * 2, with an empty title and hint and no cliKind.
     */
    val panes: List<PaneEntry> = listOf(
        PaneEntry(
            paneId = "%1",
            sessionName = "agents",
            windowIndex = 0, windowName = "crew",
            paneIndex = 0, title = "ship home badges",
            currentCommand = "/opt/homebrew/bin/claude",
            paneTitleHint = "Claude · home badge proof",
            cliKind = "claude"
        ),
        PaneEntry(
            paneId = "%2",
            sessionName = "agents",
            windowIndex = 0, windowName = "crew",
            paneIndex = 1, title = "agy smoke",
            currentCommand = "agy",
            paneTitleHint = "Antigravity · home badge proof",
            cliKind = "agy"
        ),
        PaneEntry(
            paneId = "%3",
            sessionName = "agents",
            windowIndex = 0, windowName = "crew",
            paneIndex = 2, title = "termio",
            currentCommand = "node",
            paneTitleHint = "Cursor · node-wrapped badge proof",
            cliKind = "cursor"
        ),
        PaneEntry(
            paneId = "%4",
            sessionName = "agents",
            windowIndex = 0, windowName = "crew",
            paneIndex = 3, title = "codex task",
            currentCommand = "node",
            paneTitleHint = "Codex · daemon kind badge proof",
            cliKind = "codex"
        ),
        PaneEntry(
            paneId = "%5",
            sessionName = "work",
            windowIndex = 2, windowName = "main",
            paneIndex = 0, title = "",
            currentCommand = "fish",
            paneTitleHint = ""
        )
    )

    /**
     * %3 is Awaiting with no options and a null selectionStyle. %2 is Idle here, while
     * MockAwaitingSource reports it Awaiting.
     */
    val statuses: Map<String, PaneStatus> = mapOf(
        "%1" to PaneStatus.Thinking(seconds = 12),
        "%2" to PaneStatus.Idle,
        "%3" to PaneStatus.Awaiting(options = emptyList(), question = "Apply the fix?", selectionStyle = null),
        "%4" to PaneStatus.Idle,
        "%5" to PaneStatus.Idle
    )
}
