/*
 * Provides a fixed list of five panes and a status map keyed by the same pane ids. The map has one
 * status per listed pane, so a lookup for any pane in panes finds a value, while ids emitted
 * elsewhere, such as %103, have no entry here.
 */
package com.selderel.termio.ui.panes

import com.selderel.termio.model.PaneEntry
import com.selderel.termio.model.PaneStatus

object MockPaneFixtures {

    /**
     * Four panes sit in session "agents", window 0, pane indexes 0–3. %5 is alone in "work" window
     * 2, with an empty title and hint and no agent kind.
     */
    val panes: List<PaneEntry> = listOf(
        PaneEntry(
            paneId = "%1",
            sessionName = "agents",
            windowIndex = 0, windowName = "crew",
            paneIndex = 0, paneTitle = "ship home badges",
            cmd = "/opt/homebrew/bin/claude",
            topicPreview = "Claude · home badge proof",
            daemonAgentKind = "claude"
        ),
        PaneEntry(
            paneId = "%2",
            sessionName = "agents",
            windowIndex = 0, windowName = "crew",
            paneIndex = 1, paneTitle = "agy smoke",
            cmd = "agy",
            topicPreview = "Antigravity · home badge proof",
            daemonAgentKind = "agy"
        ),
        PaneEntry(
            paneId = "%3",
            sessionName = "agents",
            windowIndex = 0, windowName = "crew",
            paneIndex = 2, paneTitle = "termio",
            cmd = "node",
            topicPreview = "Cursor · node-wrapped badge proof",
            daemonAgentKind = "cursor"
        ),
        PaneEntry(
            paneId = "%4",
            sessionName = "agents",
            windowIndex = 0, windowName = "crew",
            paneIndex = 3, paneTitle = "codex task",
            cmd = "node",
            topicPreview = "Codex · daemon kind badge proof",
            daemonAgentKind = "codex"
        ),
        PaneEntry(
            paneId = "%5",
            sessionName = "work",
            windowIndex = 2, windowName = "main",
            paneIndex = 0, paneTitle = "",
            cmd = "fish",
            topicPreview = ""
        )
    )

    /**
     * %1 is the only thinking pane, at 12 s, and %3 the only awaiting one, with no options and a
     * null selection style; %3 is also the one pane for which MockConversationSource streams the
     * AskUserQuestion event. %3 and %4 share cmd "node", so only daemonAgentKind tells them apart.
     */
    val statuses: Map<String, PaneStatus> = mapOf(
        "%1" to PaneStatus.Thinking(elapsedSec = 12),
        "%2" to PaneStatus.Idle,
        "%3" to PaneStatus.Awaiting(options = emptyList(), question = "Apply the fix?", selectionStyle = null),
        "%4" to PaneStatus.Idle,
        "%5" to PaneStatus.Idle
    )
}
