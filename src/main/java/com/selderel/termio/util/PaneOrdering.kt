package com.selderel.termio.util

import com.selderel.termio.model.PaneEntry

/* ── Helpers ──────────────────────────────────────────────────────────────── */

private val SHELL_COMMANDS = setOf("bash", "zsh", "fish", "sh", "csh", "tcsh", "dash")

private val DEFAULT_WINDOW_NAMES =
    setOf("bash", "zsh", "fish", "sh", "csh", "tcsh", "dash", "claude", "Claude Code")

/** Client-side comparator that sorts tmux pane addresses by structural numeric order. */
val paneAddressComparator: Comparator<String> = Comparator { a, b ->
    val aSession = a.substringBefore(':')
    val bSession = b.substringBefore(':')
    // Sessions compare as plain strings, so session "10" sorts before "2". Only window and pane
    // numbers compare numerically.
    if (aSession != bSession) return@Comparator aSession.compareTo(bSession)
    // With no ':' the whole address counts as the rest. A bare "abc" then has session "abc" and
    // window "abc".
    val aRest = a.substringAfter(':', a)
    val bRest = b.substringAfter(':', b)
    val aWin = aRest.substringBefore('.')
    val bWin = bRest.substringBefore('.')
    // Window labels may carry "·name" (see paneTmuxAddress). Only the index part compares
    // numerically, so "2·x" sorts before "10·a".
    val aWinNum = aWin.substringBefore('·')
    val bWinNum = bWin.substringBefore('·')
    val winCmp = compareNumericOrString(aWinNum, bWinNum)
    if (winCmp != 0) return@Comparator winCmp
    // Same index but different names must not compare equal, or distinct windows would tie.
    if (aWin != bWin) return@Comparator aWin.compareTo(bWin)
    val aPane = aRest.substringAfter('.', "")
    val bPane = bRest.substringAfter('.', "")
    compareNumericOrString(aPane, bPane)
}

/** True when a pane has enough identity signal to show in the primary list. */
fun PaneEntry.isMeaningful(): Boolean {
    if (topicPreview.isNotEmpty()) return true
    // This check differs from isMeaningfulWindowName: "main" is noise here but not there, and
    // "claude" is the reverse.
    if (cmd.isNotEmpty() && cmd !in SHELL_COMMANDS) return true
    val windowName = windowName
    if (windowName.isNotEmpty()
        && windowName !in SHELL_COMMANDS
        && windowName.toIntOrNull() == null
        && windowName != "main"
    ) return true
    return false
}

/** True when a window name carries real identity (filters auto-named noise). */
fun isMeaningfulWindowName(name: String): Boolean =
    name.isNotEmpty()
        && !name.all { it.isDigit() }
        && name !in DEFAULT_WINDOW_NAMES

/**
 * Derive a clean, human-readable label for a section.
 * `group:` sections are labelled as an agent group; others use the
 * session:window coord, plus the window name when it is meaningful.
 */
private fun sectionDisplayLabel(
    key: String,
    panes: List<PaneEntry>,
): String {
    if (key.startsWith("group:")) return "Agent Group"
    // Window name, preferring a pane that is not takeover-parked
    val representative = panes.firstOrNull { !it.isTakeoverParked } ?: panes.firstOrNull() ?: return key
    val windowPart = "${representative.sessionName}:${representative.windowIndex}"
    return if (isMeaningfulWindowName(representative.windowName)) {
        "$windowPart · ${representative.windowName}"
    } else {
        windowPart
    }
}

/** Partition panes into primary, stale, and hidden by customization state. */
fun partitionPanes(
    panes: List<PaneEntry>,
    hiddenIds: Set<String>,
): PanePartition {
    // Hidden ids are removed before the meaningful check. Hidden panes keep input order.
    val candidates = panes.filter { it.paneId !in hiddenIds }
    val primary = candidates.filter { it.isMeaningful() }
    val stale = candidates.filter { !it.isMeaningful() }
    val hidden = panes.filter { it.paneId in hiddenIds }
    return PanePartition(primary, stale, hidden)
}

/**
 * The window-identity group key for a pane.
 * group → "group:<windowId>"; crew window_kind → "crew:<crewId>"; else the raw
 * window_id; without a window_id, "session:index" plus "·name" when named.
 */
fun paneGroupKey(pane: PaneEntry): String {
    val windowId = pane.windowId
    if (pane.windowKind == "group" && !windowId.isNullOrEmpty()) return "group:$windowId"
    if (pane.windowKind == "crew" && !pane.crewId.isNullOrEmpty()) return "crew:${pane.crewId}"
    if (!windowId.isNullOrEmpty()) return windowId
    // The fallback mirrors paneTmuxAddress's window label, so paneAddressComparator can order
    // these keys.
    val fallbackWindow = if (pane.windowName.isEmpty()) "" else "·${pane.windowName}"
    return "${pane.sessionName}:${pane.windowIndex}$fallbackWindow"
}

/**
 * Effective group key for takeover-parked panes: a parked pane files into its
 * HOME window group while it lives elsewhere. [homeGroupKeys] should come from
 * the unfiltered pane snapshot ([homePaneGroupKeys]).
 */
fun effectivePaneGroupKey(pane: PaneEntry, homeGroupKeys: Map<String, String>): String {
    val home = pane.takeoverHomeWindowId
    if (!home.isNullOrEmpty()) {
        // The home window only counts if some unparked pane there produced a key. Otherwise the
        // pane's own window is tried next.
        homeGroupKeys[home]?.let { return it }
    }
    val windowId = pane.windowId
    // An empty windowId never matches, because homePaneGroupKeys skips empty ids.
    if (windowId != null) {
        homeGroupKeys[windowId]?.let { return it }
    }
    return paneGroupKey(pane)
}

/** windowId → best group key from a full pane snapshot. Parked panes are
 *  skipped; the first key per window wins unless a later one is a
 *  `crew:`/`group:` key. */
fun homePaneGroupKeys(panes: List<PaneEntry>): Map<String, String> {
    val out = LinkedHashMap<String, String>()
    for (pane in panes) {
        // Parked panes are skipped, so they cannot claim the window they were moved into.
        if (pane.isTakeoverParked) continue
        val windowId = pane.windowId ?: continue
        if (windowId.isEmpty()) continue
        val key = paneGroupKey(pane)
        val existing = out[windowId]
        // A `crew:`/`group:` key replaces any earlier key, including an earlier crew or group key,
        // so the last such key for a window wins.
        if (existing == null || (key.startsWith("crew:") || key.startsWith("group:"))) {
            out[windowId] = key
        }
    }
    return out
}

/** Derive effective group key from an unfiltered pane snapshot. */
fun effectivePaneGroupKey(pane: PaneEntry, panes: List<PaneEntry>): String =
    effectivePaneGroupKey(pane, homePaneGroupKeys(panes))

/** Panes in the same home window as the connected pane, in the supplied
 *  visible order. Empty when the connected pane is unknown. */
fun panesInEffectiveGroup(
    orderedPanes: List<PaneEntry>,
    allPanes: List<PaneEntry>,
    connectedPaneId: String,
): List<PaneEntry> {
    // The connected pane is looked up in allPanes, so it may be absent from orderedPanes. Home
    // keys also come from the full snapshot.
    val selected = allPanes.firstOrNull { it.paneId == connectedPaneId } ?: return emptyList()
    val homes = homePaneGroupKeys(allPanes)
    val home = effectivePaneGroupKey(selected, homes)
    return orderedPanes.filter { effectivePaneGroupKey(it, homes) == home }
}

/** tmux address "session:window.pane", with "·name" after the window index when named. */
fun paneTmuxAddress(pane: PaneEntry): String {
    val windowLabel = if (pane.windowName.isEmpty()) "${pane.windowIndex}" else "${pane.windowIndex}·${pane.windowName}"
    return "${pane.sessionName}:$windowLabel.${pane.paneIndex}"
}

/** Pane id followed by its "session:window.pane" coordinate. */
fun paneIdWithCoord(paneId: String, sessionName: String, windowIndex: Int, paneIndex: Int): String =
    "$paneId · $sessionName:$windowIndex.$paneIndex"

/** Pane id with coordinate from live session/window/pane metadata. */
fun paneIdWithCoord(pane: PaneEntry): String =
    paneIdWithCoord(pane.paneId, pane.sessionName, pane.windowIndex, pane.paneIndex)

/**
 * With an empty address only the id is returned, without a trailing separator.
 */
fun paneIdWithCoord(paneId: String, addr: String): String =
    if (addr.isEmpty()) paneId else "$paneId · $addr"

private fun compareNumericOrString(a: String, b: String): Int {
    val aNum = a.toIntOrNull()
    val bNum = b.toIntOrNull()
    // Numeric only when both sides parse. Otherwise it compares strings, so an empty pane part ""
    // sorts before "3".
    if (aNum != null && bNum != null) return aNum.compareTo(bNum)
    return a.compareTo(b)
}

/* ── Sort groups by MRU ───────────────────────────────────────────────────── */

/**
 * Sort group keys by recency: active group > MRU > address order.
 * When [MRUSortOptions.searchActive] is true, sorts structurally by address.
 */
fun <T> sortGroupsByMRU(
    groups: List<T>,
    keyOf: (T) -> String,
    options: MRUSortOptions,
): List<T> {
    if (options.searchActive) {
        return groups.sortedWith { a, b -> paneAddressComparator.compare(keyOf(a), keyOf(b)) }
    }
    return groups.sortedWith { a, b ->
        val aKey = keyOf(a)
        val bKey = keyOf(b)
        val selectedId = options.activeGroupKey
        // Active group comes first
        if (selectedId != null) {
            // The active group beats everything, including newer MRU entries.
            if (aKey == selectedId && bKey != selectedId) return@sortedWith -1
            if (bKey == selectedId && aKey != selectedId) return@sortedWith 1
        }
        val aTime = options.mru[aKey]
        val bTime = options.mru[bKey]
        when {
            // Larger timestamp first. Groups absent from the MRU map go after every recorded
            // group.
            aTime != null && bTime != null -> bTime.compareTo(aTime) // newest first
            aTime != null -> -1 // opened beats never-opened
            bTime != null -> 1
            else -> paneAddressComparator.compare(aKey, bKey) // tie-break: address
        }
    }
}

/**
 * Build grouped pane sections from a flat pane list.
 * Group identity comes from [effectivePaneGroupKey];
 * panes without window identity fall back to "session:window" buckets.
 */
fun groupedPaneSections(
    panes: List<PaneEntry>,
    connectedPaneId: String?,
    hasCustomOrder: Boolean,
    mruSnapshot: Map<String, Double>,
    /**
     * paneId → member index from the crew stamp. A section with any stamped
     * pane is ordered by it (unstamped panes trail); otherwise the section
     * keeps its default order.
     */
    crewOrderIndex: Map<String, Int> = emptyMap(),
    /**
     * paneId → persisted section display order: a section is placed by the
     * lowest index among its panes; sections without one follow in the
     * default order.
     */
    crewSectionOrderIndex: Map<String, Int> = emptyMap(),
): List<PaneSection> {
    val homes = homePaneGroupKeys(panes)
    val sectionOrder = mutableListOf<String>()
    val sectionMap = mutableMapOf<String, MutableList<PaneEntry>>()
    for (pane in panes) {
        val key = effectivePaneGroupKey(pane, homes)
        if (sectionMap[key] == null) {
            // sectionOrder records first appearance, so with a custom order sections follow the
            // input list.
            sectionOrder.add(key)
            sectionMap[key] = mutableListOf()
        }
        sectionMap.getValue(key).add(pane)
    }

    // Null when there is no connected id or it matches no pane. Sorting then has no active group.
    val connectedGroupKey = connectedPaneId?.let { id ->
        panes.firstOrNull { it.paneId == id }?.let { effectivePaneGroupKey(it, homes) }
    }

    val sections = if (hasCustomOrder) {
        // User-ordered sections keep the manual order; the crew stamp, when
        // present, reorders panes within a section.
        sectionOrder.map { key ->
            val panes = sectionMap[key] ?: emptyList()
            // In the custom-order branch, unstamped sections keep input order and are not sorted
            // by paneIndex.
            PaneSection(key, sectionDisplayLabel(key, panes), crewOrdered(crewOrderIndex, panes) ?: panes)
        }.toMutableList().apply {
            // Connected group first — but user drag overrides it.
            if (crewSectionOrderIndex.isEmpty() && connectedGroupKey != null) {
                val idx = indexOfFirst { it.key == connectedGroupKey }
                // idx > 0 leaves the list alone when the group is already first (0) or absent
                // (-1).
                if (idx > 0) add(0, removeAt(idx))
            }
        }.let { applySectionOrder(crewSectionOrderIndex, it) }
    } else {
        // Sort section keys by MRU/connected/address
        val sortedKeys = sortGroupsByMRU(
            sectionOrder,
            { it },
            MRUSortOptions(mruSnapshot, connectedGroupKey, false),
        )
        sortedKeys.map { key ->
            // Within each section, order by the crew stamp where present,
            // else by paneIndex.
            val panes = sectionMap[key] ?: emptyList()
            PaneSection(
                key,
                sectionDisplayLabel(key, panes),
                crewOrdered(crewOrderIndex, panes) ?: panes.sortedBy { it.paneIndex },
            )
        }.let { applySectionOrder(crewSectionOrderIndex, it) }
    }

    // Sections are ordered by kind, keeping their relative order (stable).
    return agentTeamsFirst(sections)
}

/** Re-order ONE section's panes by the `crew` member index (presentational).
 *  Returns null — keep the default order — unless at least one pane carries
 *  a stamp; unstamped panes then trail, ordered by paneIndex. */
private fun crewOrdered(
    crewOrderIndex: Map<String, Int>,
    panes: List<PaneEntry>,
): List<PaneEntry>? {
    // Null lets each caller keep its own default: input order for custom order, paneIndex
    // otherwise.
    if (panes.none { it.paneId in crewOrderIndex }) return null
    return panes.sortedWith(
        compareBy({ crewOrderIndex[it.paneId] ?: Int.MAX_VALUE }, { it.paneIndex }),
    )
}

/** Sections ordered by kind, each kind keeping its existing order. */
private fun agentTeamsFirst(sections: List<PaneSection>): List<PaneSection> =
    sections.withIndex().sortedWith(
        compareBy({ it.value.kind }, { it.index }),
    ).map { it.value }

/** Reorder sections by the persisted display order; unknown keys trail in
 *  their existing order. Sections are then ordered by kind. */
private fun applySectionOrder(
    orderIndex: Map<String, Int>,
    sections: List<PaneSection>,
): List<PaneSection> {
    // With no persisted order, only the kind ordering applies.
    if (orderIndex.isEmpty()) return agentTeamsFirst(sections)
    return agentTeamsFirst(
        sections.withIndex().sortedWith(
            compareBy(
                { iv ->
                    iv.value.panes.mapNotNull { orderIndex[it.paneId] }.minOrNull()
                        ?: Int.MAX_VALUE
                },
                { iv -> iv.index },
            ),
        ).map { it.value },
    )
}

fun flattenedOrderedPanes(
    panes: List<PaneEntry>,
    connectedPaneId: String?,
    applyManualOrder: (List<PaneEntry>) -> List<PaneEntry>,
    hasCustomOrder: Boolean,
    mruSnapshot: Map<String, Double>,
): List<PaneEntry> {
    val localized = applyManualOrder(panes)
    // Crew indices are not passed, so only section and pane default ordering apply.
    val sections = groupedPaneSections(localized, connectedPaneId, hasCustomOrder, mruSnapshot)
    return sections.flatMap { it.panes }
}

/**
 * Whether to promote stale panes to primary.
 * True when the primary list would be empty but stale panes exist.
 */
fun shouldPromoteStalePanesToPrimary(
    meaningfulCount: Int,
    staleCount: Int,
): Boolean =
    meaningfulCount == 0 && staleCount > 0
