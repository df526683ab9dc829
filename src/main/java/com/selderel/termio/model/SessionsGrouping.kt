/*
 * Turns a flat board of session rows into display groups. groupedByProject simply buckets rows by
 * project name. groupedCrews buckets rows by daemon plus window, treating takeover rows as part of
 * their home window, and then classifies each bucket as a managed crew, an ad-hoc agent group, a
 * solo window or a plain terminal. pendingGroups reuses groupedCrews' project keys so that a
 * pending crew gets a placeholder only while no board group has the same project key.
 */
package com.selderel.termio.model

object SessionsGrouping {
    fun groupedByProject(board: List<SessionRow>): List<Pair<String, List<SessionRow>>> {
        // Groups keep the order in which each project first appears, and are then sorted by
        // project name.
        return board.groupBy { it.project }.entries
            .map { it.key to it.value.toList() }
            .sortedBy { it.first }
    }

    private fun isWorkerRole(role: String?): Boolean =
        role == "worker" || role == "coworker"

    fun groupedCrews(board: List<SessionRow>): List<CrewProjectGroup> {
        // The key combines the daemon ID (0 when it is null) with the takeover home window, then
        // the window, then the pane. A null daemon with windowId "@4" gives "0:@4", and takeover
        // rows land beside their home window.
        return board
            .groupBy { "${it.daemonId ?: 0}:${it.takeoverHomeWindowId ?: it.windowId ?: it.paneId}" }
            .values
            .map { rawRows ->
                val rows = rawRows.sortedWith(compareBy({ paneIdNumeric(it.paneId) }, { it.paneId }))
                // A row that is not a takeover is preferred, so the group key and the project come
                // from the home pane.
                val representative = rows.firstOrNull { it.takeoverHomeWindowId == null } ?: rows.first()
                val projectKey = representative.takeoverHomeWindowId ?: representative.windowId ?: representative.paneId
                val hasCrewId = rows.any { !it.crewId.isNullOrBlank() }
                // Agent panes with no crew ID become an ad-hoc "group:" group, with every row
                // treated as a coworker.
                if (!hasCrewId && rows.any { it.takeoverHomeWindowId == null && it.isAgentPane }) {
                    CrewProjectGroup(
                        project = "group:$projectKey",
                        manager = null,
                        coworkers = rows,
                        rows = rows,
                    )
                } else if (hasCrewId) {
                    // Without a manager, crewId is null, so members are chosen by the worker or
                    // coworker role alone.
                    val manager = rows.firstOrNull { it.role == "manager" }
                    val crewId = manager?.crewId
                    // The manager is always excluded. When both the manager and the row carry a
                    // crew ID, those IDs must match; otherwise the row's role decides.
                    val members = rows
                        .filter { row ->
                            row.paneId != manager?.paneId &&
                                if (crewId != null && row.crewId != null) row.crewId == crewId
                                else isWorkerRole(row.role)
                        }
                        .sortedWith(compareBy({ paneIdNumeric(it.paneId) }, { it.paneId }))
                    CrewProjectGroup(
                        project = manager?.project ?: representative.project,
                        manager = manager,
                        coworkers = members,
                        rows = rows,
                    )
                } else {
                    // Rows with no crew ID and no agent pane outside a takeover end up here, keyed
                    // "solo:" or "terminal:".
                    val kind = if (representative.soloWindow == true) "solo" else "terminal"
                    CrewProjectGroup(
                        project = "$kind:$projectKey",
                        manager = null,
                        coworkers = rows,
                        rows = rows,
                    )
                }
            }
            .sortedBy { it.displayName }
    }

    /** Placeholder groups for pending crews that are not expired and not yet on the board. */
    fun pendingGroups(
        pending: Collection<PendingCrew>,
        board: List<SessionRow>,
        nowMs: Long,
    ): List<CrewProjectGroup> {
        // Only project strings are compared, so a pending crew is hidden once a board group has
        // the same project key.
        val boardKeys = groupedCrews(board).map { it.project }.toSet()
        return pending
            .filter { it.project !in boardKeys && !it.isExpired(nowMs) }
            .sortedBy { it.createdAtMs }
            .map {
                // Pending crews are ordered oldest first by creation time, and each placeholder
                // carries the expected coworker count and agent kind.
                CrewProjectGroup.initializing(
                    project = it.project,
                    expectedCoworkers = it.expectedCoworkers,
                    agentKind = it.agentKind,
                )
            }
    }
}
