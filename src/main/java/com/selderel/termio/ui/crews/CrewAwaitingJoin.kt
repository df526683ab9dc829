/*
 * Filters awaiting entries to panes the board shows with a role, keeping awaiting order.
 */
package com.selderel.termio.ui.crews

import com.selderel.termio.model.SessionRow
import com.selderel.termio.store.AwaitingPaneEntry

object CrewAwaitingJoin {
    fun entries(
        board: List<SessionRow>,
        awaiting: List<AwaitingPaneEntry>,
    ): List<AwaitingPaneEntry> {
        // Rows with null role never match.
        val roleKeys = board.filter { it.role != null }.map { it.paneId }.toSet()
        return awaiting.filter { it.paneId in roleKeys }
    }
}
