/*
 * Builds fixed, in-memory sample data for a demo mode. Nine workers are the single source for the
 * pane entries, pane statuses and sessions board, and a separate two-entry conversation sits
 * alongside them. Panes come from the first six workers, statuses are keyed by those panes' ids,
 * and board rows are built from all nine using positional lookups. The order of the workers
 * therefore drives every derived collection, and all values are computed once, when the object is
 * first accessed.
 */
package com.selderel.termio.demo

import com.selderel.termio.model.ConversationEntry
import com.selderel.termio.model.FrozenEntry
import com.selderel.termio.model.PaneEntry
import com.selderel.termio.model.PaneStatus
import com.selderel.termio.model.SessionRow
import com.selderel.termio.model.SessionsBoard
import com.selderel.termio.model.UserEntry

object DemoFixtures {
    /**
     * The kind is copied into the pane's cmd and model, and into the board row's agentKind and
     * agent.
     */
    data class Worker(val name: String, val kind: String, val task: String)

    /**
     * Order matters: a worker's index becomes its paneIndex, the N in its "%demo-N" id, and its
     * position in the board's model and contextPct lists.
     */
    val workers = listOf(
        Worker("Atlas", "claude", "Coordinate the launch checklist"),
        Worker("Ember", "agy", "Prepare the next demo"),
        Worker("Mira", "claude", "Coordinate the final review"),
        Worker("Nova", "cursor", "Polish the settings screen"),
        Worker("Orbit", "agy", "Validate the responsive layout"),
        Worker("Pixel", "codex", "Review the release notes"),
        Worker("Quinn", "codebuddy", "Finalize the navigation pass"),
        Worker("Rowan", "agy", "Decision needed"),
        Worker("Sage", "codebuddy", "Check the reviewer walkthrough"),
    )

    // Only the first six workers get a visible pane.
    val panes = workers.take(6).mapIndexed { index, worker ->
        PaneEntry(
            paneId = "%demo-${index + 1}",
            sessionName = "team-demo",
            windowIndex = 0,
            paneIndex = index,
            paneTitle = worker.name,
            cmd = worker.kind,
            label = worker.task,
            model = worker.kind,
        )
    }

    /**
     * Only the pane ids of the first six workers get an entry; Ember and Pixel fall through to
     * Idle, and workers without a pane have no status at all.
     */
    val paneStatuses = panes.associate { pane ->
        pane.paneId to when (pane.paneTitle) {
            "Atlas", "Nova", "Orbit" -> PaneStatus.Thinking(18)
            "Mira" -> PaneStatus.Awaiting(emptyList(), "Review the final launch checklist?", null)
            else -> PaneStatus.Idle
        }
    }

    /**
     * A user prompt on "%demo-1" is followed by a frozen agent reply; the timestamps are fixed
     * literals 1_000 ms apart, so their order never depends on the device clock.
     */
    val conversationEntries = listOf(
        ConversationEntry.User(
            UserEntry(
                id = "demo-user-1",
                paneId = "%demo-1",
                text = "Prepare a concise launch checklist for the reviewer.",
                createdAtMs = 1_900_000_000_000L,
            ),
        ),
        ConversationEntry.Frozen(
            FrozenEntry(
                id = "demo-agent-1",
                sentAtMs = 1_900_000_001_000L,
                frozenElapsedSec = 12.0,
                rawSnapshot = "Launch checklist ready: onboarding, panes, Agent Team, Board, and Inbox are covered with local sample data.",
            ),
        ),
    )

    /**
     * Builds nine rows, one per worker, so rows 7 to 9 carry "%demo-7" to "%demo-9" although panes
     * stops at "%demo-6". The model and contextPct lists are indexed by position and hold exactly
     * nine values, so adding a worker without extending both throws IndexOutOfBoundsException.
     */
    val sessions = SessionsBoard(
        board = workers.mapIndexed { index, worker ->
            val state = when (worker.name) {
                "Rowan" -> "awaiting"
                "Ember" -> "idle"
                else -> "working"
            }
            // Target "team-demo:0.N" matches the panes' session, window 0 and paneIndex; all rows
            // share that window, so they group as one team. Rowan is the only awaiting row, and
            // only index 0 is a manager with an alias.
            SessionRow(
                paneId = "%demo-${index + 1}",
                addr = "team-demo:0.$index",
                windowId = "@0",
                model = listOf("claude-opus-4-8", "gemini-2.5-pro", "claude-haiku-4-5", "claude-sonnet-4-6", "gemini-2.5-pro", "gpt-5", "claude-sonnet-4-6", "gemini-2.5-pro", "gpt-5-codex")[index],
                agentKind = worker.kind,
                project = "Team Demo",
                status = state,
                needsHuman = worker.name == "Rowan",
                windowName = worker.name,
                agent = worker.kind,
                role = if (index == 0) "manager" else "coworker",
                crewId = "demo-crew",
                task = worker.task,
                modelLabel = if (index == 0) "opus" else null,
                contextPct = listOf(0.82, 0.0, 0.44, 0.22, 0.88, 0.05, 1.0, 0.35, 0.61)[index],
            )
        },
    )
}
