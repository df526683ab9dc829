/*
 * Fixed session data for the mock fleet, kept as two plain lists so each tmux source can be served
 * separately. Every row uses daemonId 1, and the three team rows share crew-termio, window @1 and
 * window name crew.
 */
package com.selderel.termio.ui.crews

import com.selderel.termio.model.SessionRow

/**
 * Sessions boards of the mock fleet, on the panes of MockPaneFixtures. [board] is the "termio"
 * tmux source: the termio-android team (manager %1, workers %2 and %3) and a loose terminal %5;
 * [ownTmuxBoard] is the "default" source with one solo agent.
 */
object MockSessionsFixtures {
    /**
     * Only the manager has crewDisplayName; worker %2 has no load or task, while %3 is heavy with
     * contextPct 0.62, so several load states show. Terminal %5 has no role or crewId, which keeps
     * it outside the crew.
     */
    val board: List<SessionRow> = listOf(
        SessionRow(
            paneId = "%1", addr = "agents:0.0", agent = "claude", project = "termio-android", status = "working",
            load = "light", role = "manager", crewId = "crew-termio", crewDisplayName = "termio-android",
            task = "ship home badges", windowId = "@1", windowName = "crew", daemonId = 1,
        ),
        SessionRow(
            paneId = "%2", addr = "agents:0.1", agent = "agy", project = "termio-android", status = "idle",
            role = "coworker", crewId = "crew-termio", windowId = "@1", windowName = "crew", daemonId = 1,
        ),
        SessionRow(
            paneId = "%3", addr = "agents:0.2", agent = "cursor", project = "termio-android", status = "working",
            load = "heavy", contextPct = 0.62, role = "coworker", crewId = "crew-termio",
            task = "node-wrapped badge proof", windowId = "@1", windowName = "crew", daemonId = 1,
        ),
        SessionRow(
            paneId = "%5", addr = "work:2.0", agent = "fish", project = "work", status = "idle",
            windowId = "@3", windowName = "main", daemonId = 1,
        ),
    )

    /**
     * soloWindow is set only on this row, which has no role or crew.
     */
    val ownTmuxBoard: List<SessionRow> = listOf(
        SessionRow(
            paneId = "%4", addr = "default:0.0", agent = "codex", project = "daemon", status = "working",
            load = "light", task = "daemon kind badge proof", windowId = "@2", windowName = "codex",
            soloWindow = true, daemonId = 1,
        ),
    )
}
