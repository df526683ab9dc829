/*
 * Derives display values for a SessionRow: a status word, a window label, a numeric sort key for
 * pane IDs, and an agent badge. It also parses the row's "target:window.pane" addr into a
 * synthetic PaneEntry. Agent detection depends on that parsing, because badgeKind reads the
 * PaneEntry's agentBadgeKind and isAgentPane falls back to badgeKind.
 */
package com.selderel.termio.model

import com.selderel.termio.util.isMeaningfulWindowName

/** Short status word for a crew row. */
fun SessionRow.crewStatusWord(isAwaiting: Boolean = false): String =
    when {
        // The first branch that matches wins, so a human-needed flag hides any crew alert: with
        // needsHuman true and crewAlert "stale", the result is "needs you".
        needsHuman || isAwaiting -> "needs you"
        crewAlert == "stale"   -> "stale"
        crewAlert == "blocked" -> "blocked"
        crewAlert == "error"   -> "error"
        status == "idle" && idleState == "idle-waiting" -> "waiting"
        // A non-empty load other than "idle" reports "working" even when status is "idle", unless
        // the idle-waiting branch above has already matched.
        !load.isNullOrEmpty() && load != "idle" -> "working"
        status != "idle" -> status
        else -> "idle"
    }

val SessionRow.windowLabel: String
    get() {
        // A meaningful windowName wins. Otherwise addr "dev:3.1" gives "win 3", while "dev:x" or
        // "a:b:c" falls through to the text before the first colon.
        windowName?.takeIf { isMeaningfulWindowName(it) }?.let { return it }

        val parts = addr.split(":")
        if (parts.size == 2) {
            val win = parts[1].substringBefore('.').toIntOrNull()
            if (win != null) return "win $win"
        }
        return addr.substringBefore(':')
    }

val SessionRow.windowLabelDisplay: String
    get() {
        val label = windowLabel
        return if (label == "termio-takeover") "takeover" else label
    }

/**
 * "%12" gives 12. IDs that are not numeric map to Int.MAX_VALUE, so they sort after every numeric
 * ID.
 */
fun paneIdNumeric(paneId: String): Int = paneId.removePrefix("%").toIntOrNull() ?: Int.MAX_VALUE

fun slugifyCrewProject(name: String): String = name.trim().replace(Regex("\\s+"), "-")

val SessionRow.badgeKind: RoutingAgentKind?
    get() = resolveDisplayAgentKind(agentKind, asSyntheticPaneEntry().agentBadgeKind)

val SessionRow.isAgentPane: Boolean
    get() = !agentKind.isNullOrBlank() && agentKind.trim().lowercase() !in setOf("shell", "unknown") || badgeKind != null

fun SessionRow.asSyntheticPaneEntry(): PaneEntry {
    // addr has the form "target:window.pane"; missing parts become 0
    val colon = addr.indexOf(':')
    val target = if (colon >= 0) addr.substring(0, colon) else addr
    val rest = if (colon >= 0) addr.substring(colon + 1) else ""
    val dot = rest.indexOf('.')
    // A window number is read only when a dot is present: "dev:2" gives window 0 and pane 0, and
    // "dev:2.x" gives window 2 and pane 0.
    val windowIndex = if (dot >= 0) rest.substring(0, dot).toIntOrNull() ?: 0 else 0
    val paneIndex = if (dot >= 0) rest.substring(dot + 1).toIntOrNull() ?: 0 else 0
    return PaneEntry(
        paneId = paneId,
        label = "$target:$windowIndex.$paneIndex",
        sessionName = target,
        windowIndex = windowIndex,
        paneIndex = paneIndex,
        cwdBasename = project,
        cmd = agent,
        topicPreview = task ?: topic.orEmpty(),
        daemonAgentKind = agentKind,
    )
}
