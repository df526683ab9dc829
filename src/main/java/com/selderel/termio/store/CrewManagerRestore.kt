package com.selderel.termio.store

import com.selderel.termio.model.SessionRow
import com.selderel.termio.model.paneIdNumeric

/**
 * Pure-logic helpers for promoting a live coworker to manager and respawning a missing
 * manager. Pure functions, no Android, no coroutines.
 */
object CrewManagerRestore {
    /**
     * User-facing error for when no live pane exists to spawn a manager from. It points to the
     * "Choose from live panes" path instead.
     */
    const val NO_LIVE_PANE_ERROR =
        "No live pane to spawn from. Use \"Choose from live panes\" instead."

    /**
     * Deterministic display order: numeric pane-id asc (`paneIdNumeric`), tie-broken by the
     * raw id string.
     */
    fun sortedCoworkers(coworkers: List<SessionRow>): List<SessionRow> =
        coworkers.sortedWith(compareBy({ paneIdNumeric(it.paneId) }, { it.paneId }))

    /**
     * The full current member id list minus the promoted pane's id, preserving order.
     */
    fun memberIdsForPromote(coworkers: List<SessionRow>, promotedPaneId: String): List<String> =
        coworkers.map { it.paneId }.filter { it != promotedPaneId }

    /**
     * Agent kind of the first coworker, falling back to `"claude"` when there is none or it
     * is empty — never null.
     */
    fun referenceAgentKind(coworkers: List<SessionRow>): String =
        coworkers.firstOrNull()?.agent?.takeIf { it.isNotEmpty() } ?: "claude"
}
