package com.selderel.termio.ui.crews

import com.selderel.termio.model.SessionRow
import com.selderel.termio.model.SessionsBoard

/**
 * Shared mutable state for the preview/mock fleet. An untouched board is one of the
 * MockSessionsFixtures boards; renames, restores and test fixtures replace it with an overlay.
 */
object MockTmuxSourceState {
    /** Board selector: "default" uses MockSessionsFixtures.ownTmuxBoard, anything else MockSessionsFixtures.board. */
    var current: String = "termio"

    /** Drop manager rows from the fixture board (the termio-android manager in [currentBoard]). */
    var crewNoManager: Boolean = false

    /**
     * When set, this replaces the fixture board entirely, so later changes to current or
     * crewNoManager have no effect until resetOverlay.
     */
    private var overlayBoard: List<SessionRow>? = null

    fun resetOverlay() { overlayBoard = null }

    /** Replace the board wholesale with [rows]. */
    fun setBoardForTest(rows: List<SessionRow>) { overlayBoard = rows }

    fun applyRename(crewId: String, displayName: String) {
        // This builds on currentBoard(), so repeated renames add up. An unknown crewId still
        // freezes the board as an overlay.
        overlayBoard = currentBoard().board.map { r -> if (r.crewId == crewId) r.copy(crewDisplayName = displayName) else r }
    }

    /** Crew-restore: put the freshly spawned [manager] for [project] at 0 and keep every other row,
     *  minus any existing manager of the same project so a single manager stays. */
    fun applyRestoredManager(project: String, manager: SessionRow) {
        // This starts from the fixture board, not the overlay, so earlier renames are dropped.
        // Manager removal here is limited to project.
        val base = (if (current == "default") MockSessionsFixtures.ownTmuxBoard else MockSessionsFixtures.board)
            .let { b -> if (crewNoManager) b.filterNot { it.project == project && it.role == "manager" } else b }
            .filterNot { it.project == project && it.role == "manager" }
        overlayBoard = listOf(manager) + base
    }

    fun currentBoard(): SessionsBoard {
        // An overlay, when set, is reported as it is.
        overlayBoard?.let { return SessionsBoard(board = it) }
        val base = if (current == "default") MockSessionsFixtures.ownTmuxBoard else MockSessionsFixtures.board
        return SessionsBoard(
            board = if (crewNoManager) base.filterNot { it.role == "manager" && it.project == "termio-android" } else base,
        )
    }
}
