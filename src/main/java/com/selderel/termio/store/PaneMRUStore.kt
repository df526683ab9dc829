package com.selderel.termio.store

import android.content.SharedPreferences

/**
 * Most-recently-focused ordering of task groups AND individual panes.
 * A map of id → epoch ms persisted to SharedPreferences.
 *
 * Group ids and pane ids live in SEPARATE maps; both keys are scoped by
 * daemon id when one is given, and unscoped otherwise. Each map keeps at
 * most [MAX_ENTRIES] of the most recent entries.
 */
class PaneMRUStore(
    private val prefs: SharedPreferences? = null,
    daemonId: Int? = null,
) {
    private val groupKey = Companion.scopedKey(GROUP_BASE, daemonId)
    private val paneKey = Companion.scopedKey(PANE_BASE, daemonId)

    /**
     * Both maps are loaded once at construction, and this instance never rereads prefs.
     */
    private var groupMap: Map<String, Double> = read(groupKey)
    private var paneMap: Map<String, Double> = read(paneKey)

    private fun read(key: String): Map<String, Double> {
        val raw = prefs?.getString(key, null) ?: return emptyMap()
        val parsed = mutableMapOf<String, Double>()
        for (line in raw.split("\n")) {
            // The last '=' splits id from timestamp, so ids containing '=' still parse; eq <= 0
            // skips lines with no '=' or an empty id.
            val eq = line.lastIndexOf('=')
            if (eq <= 0) continue
            val id = line.substring(0, eq)
            val t = line.substring(eq + 1).toDoubleOrNull() ?: continue
            // Non-numeric, NaN and infinite timestamps are dropped.
            if (t.isFinite()) parsed[id] = t
        }
        return parsed
    }

    private fun persist(key: String, map: Map<String, Double>) {
        // Rewrites the whole map as id=timestamp lines, the format read() parses.
        prefs?.edit()
            ?.putString(key, map.entries.joinToString("\n") { "${it.key}=${it.value}" })
            ?.apply()
    }

    private fun capped(next: Map<String, Double>): MutableMap<String, Double> {
        if (next.size <= MAX_ENTRIES) return next.toMutableMap()
        // Over the cap, only the MAX_ENTRIES newest timestamps remain; for example, 51 entries
        // lose the oldest one.
        val keep = next.entries.sortedByDescending { it.value }.take(MAX_ENTRIES)
        return keep.associate { it.key to it.value }.toMutableMap()
    }

    /**
     * A repeated id just gets a new timestamp, which makes it the most recent.
     */
    fun touchGroup(groupKeyId: String, now: Double = System.currentTimeMillis().toDouble()) {
        val m = groupMap.toMutableMap()
        m[groupKeyId] = now
        groupMap = capped(m)
        persist(groupKey, groupMap)
    }

    fun touchPane(paneId: String, now: Double = System.currentTimeMillis().toDouble()) {
        val m = paneMap.toMutableMap()
        m[paneId] = now
        paneMap = capped(m)
        persist(paneKey, paneMap)
    }

    fun snapshot(): Map<String, Double> = groupMap.toMap()

    fun panesSnapshot(): Map<String, Double> = paneMap.toMap()

    private companion object {
        const val GROUP_BASE = "cb-pane-mru-v1"
        const val PANE_BASE = "cb-pane-mru-panes-v1"
        const val MAX_ENTRIES = 50

        // For example, daemon 3 gives "cb-pane-mru-v1-d3", and null keeps the bare base key.
        fun scopedKey(base: String, daemonId: Int?): String {
            val id = daemonId ?: return base
            return "$base-d$id"
        }
    }
}
