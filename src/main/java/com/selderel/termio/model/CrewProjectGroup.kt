package com.selderel.termio.model

/** A client-precomputed display group, built from one flat `/sessions` row set. */
data class CrewProjectGroup(
    val project: String,
    val manager: SessionRow?,
    val coworkers: List<SessionRow>,
    val rows: List<SessionRow>,
    /** True while this window is being built (its group has arrived but its agents are
     * not all in `/sessions` yet). */
    val isInitializing: Boolean = false,
    /** Coworker agents the init is bringing to the window. Only meaningful
     * while [isInitializing]. */
    val expectedCoworkers: Int? = null,
    /** The agent type of the build in flight (e.g. "claude"/"codex"). Only while initializing. */
    val agentKind: String? = null,
    /** Name shown for the tab before the window reports its own. */
    val optimisticDisplayName: String? = null,
) {
    /** Stable tab identity: the first row's daemon and window, else the project. */
    val id: String
        get() = rows.firstOrNull()?.let { row ->
            // Prefer the home window of an absorbed pane, then the window, then the pane.
            val kin = row.takeoverHomeWindowId ?: row.windowId ?: row.paneId
            "window:${row.daemonId ?: 0}:$kin"
        } ?: project

    /** True for an agent window, marked by its `group:` project prefix. */
    val isAgentGroup: Boolean
        get() = project.startsWith("group:")

    /** Last real signal of life for this window: the newest activity any of its agents
     * reported, else its group's creation time. 0 only when the whole group is unknown. */
    val lastActivityAt: Long
        get() = rows.mapNotNull { it.lastActivityAt }.maxOrNull()
            ?: rows.mapNotNull { it.groupCreatedAt }.maxOrNull()
            ?: 0L

    /** Creation time (epoch ms): the earliest `groupCreatedAt` for agent groups, the earliest
     * `crewCreatedAt` otherwise. Tolerates 0 and legacy epoch-seconds values. */
    val createdAtMs: Long
        get() = if (isAgentGroup)
            /**
             * Values below the cutoff are dropped, so 0 and any epoch-seconds value fall out, and
             * the result is 0 when none remain.
             */
            rows.mapNotNull { it.groupCreatedAt }.filter { it >= 946_684_800_000L }.minOrNull() ?: 0L
        else
            rows.mapNotNull { it.crewCreatedAt }.filter { it >= 946_684_800_000L }.minOrNull() ?: 0L

    val isSoloWindow: Boolean
        get() = project.startsWith("solo:")

    val isTerminalWindow: Boolean
        get() = project.startsWith("terminal:")

    val isLooseWindow: Boolean
        get() = isSoloWindow || isTerminalWindow

    /** Every window that is not a loose window is a team tab. */
    val isTeamTabItem: Boolean
        get() = !isLooseWindow

    val agentGroupWindowId: String?
        get() = if (isAgentGroup) project.removePrefix("group:") else null

    /**
     * Tab label. Solo windows are Solo. Team windows use the crew display name. Agent-group
     * and terminal windows use the first non-blank window name, preferring panes that were
     * not absorbed from another window, else "Terminal".
     */
    val displayName: String
        get() {
            // An in-flight tab shows exactly what it will be named.
            optimisticDisplayName?.let { return it }
            // Order matters: the optimistic name, then Solo, then the crew name for team windows,
            // then the window name.
            if (isSoloWindow) return "Solo"
            if (!isAgentGroup && !isTerminalWindow) {
                manager?.crewDisplayName?.let { return it }
                // The manager's crew name wins over any other row's; with no crew name anywhere,
                // the raw project string is shown.
                return rows.firstNotNullOfOrNull { it.crewDisplayName } ?: project
            }
            // Absorbed panes carry another window's name, so they are only a fallback.
            return rows
                .filter { it.takeoverHomeWindowId == null }
                .map { it.windowName }
                .firstOrNull { !it.isNullOrBlank() }
                ?: rows.map { it.windowName }.firstOrNull { !it.isNullOrBlank() }
                ?: "Terminal"
        }

    val daemonIds: List<Int>
        get() = rows.mapNotNull { it.daemonId }.distinct().sorted()

    /** Aggregation by status word. */
    val workingCount: Int
        get() = statusCounts["working"] ?: 0
    val idleCount: Int
        get() = statusCounts["idle"] ?: 0
    val needsYouCount: Int
        get() = statusCounts["needs you"] ?: 0
    /**
     * Rows whose status word is none of the three counted words land here, so the four counts
     * always sum to rows.size.
     */
    val otherStatusCount: Int
        get() = rows.size - workingCount - idleCount - needsYouCount

    /**
     * A row matching both conditions is counted once.
     */
    val queueCount: Int
        get() = rows.count { it.idleState == "idle-waiting" || it.status == "awaiting-permission" }

    val aggregateContextPct: Double
        get() {
            val percentages = rows.mapNotNull { it.contextPct }
            // Plain mean of the reported values, clamped to 0..1; e.g. 0.2 and 0.6 give 0.4. Rows
            // without a value are left out, not counted as 0.
            return if (percentages.isEmpty()) 0.0 else percentages.sum().div(percentages.size).coerceIn(0.0, 1.0)
        }

    /**
     * First matching rule wins, so BLOCKED outranks HEAVY outranks LIGHT.
     */
    val loadLevel: LoadLevel
        get() = when {
            rows.any { it.needsHuman } -> LoadLevel.BLOCKED
            // A "stale" alert is excluded here and only makes the group HEAVY.
            rows.any { it.crewAlert != null && it.crewAlert != "stale" } -> LoadLevel.BLOCKED
            rows.any { it.crewAlert == "stale" || it.load == "stale" } -> LoadLevel.HEAVY
            // A context share of 0.50 or more is heavy; any positive share below that is light.
            rows.any { it.load == "heavy" || (it.contextPct ?: 0.0) >= 0.50 } -> LoadLevel.HEAVY
            rows.any { it.load == "light" || (it.contextPct ?: 0.0) > 0.0 } -> LoadLevel.LIGHT
            else -> LoadLevel.IDLE
        }

    /**
     * Recomputed on every access; each count above regroups all rows.
     */
    private val statusCounts: Map<String, Int>
        get() = rows.groupingBy { row -> row.crewStatusWord() }.eachCount()

    companion object {
        /** An in-flight window tab, shown before any of its agents is in `/sessions`:
         * no manager, empty rows. */
        fun initializing(
            project: String,
            expectedCoworkers: Int,
            agentKind: String?,
        ): CrewProjectGroup = CrewProjectGroup(
            project = project,
            manager = null,
            coworkers = emptyList(),
            rows = emptyList(),
            isInitializing = true,
            expectedCoworkers = expectedCoworkers,
            agentKind = agentKind,
        )
    }
}
