package com.selderel.termio.store

import android.content.SharedPreferences

/**
 * Tracks pane ids the user has hidden, with the time each was hidden.
 *
 * Each entry is persisted as its own preference under the `hiddenPane.` key prefix,
 * with the value stored as Long epoch milliseconds. On construction every key with
 * that prefix and a numeric value is read back into the in-memory map.
 *
 * [prefs] is injectable. Null => purely in-memory. Reads and writes are synchronous.
 */
class HiddenPaneStore(private val prefs: SharedPreferences? = null) {

    /**
     * Loaded once at construction, so prefs edits made elsewhere afterwards are never seen.
     */
    private val map: MutableMap<String, Double> = readAll()

    private fun readAll(): MutableMap<String, Double> {
        val p = prefs ?: return mutableMapOf()
        val result = mutableMapOf<String, Double>()
        for ((key, value) in p.all) {
            // Other preferences sharing this file are ignored.
            if (!key.startsWith(KEY_PREFIX)) continue
            val doubleValue = when (value) {
                is Long -> value.toDouble()
                is Double -> value
                // Float is accepted for robustness but never written by this store.
                is Float -> value.toDouble()
                else -> continue
            }
            // Skip NaN/Infinity.
            if (doubleValue.isInfinite() || doubleValue.isNaN()) continue
            // For example, key "hiddenPane.abc" becomes pane id "abc".
            val paneId = key.removePrefix(KEY_PREFIX)
            result[paneId] = doubleValue
        }
        return result
    }

    /** Mark [paneId] hidden as of [now] (epoch milliseconds). Idempotent. */
    fun hide(paneId: String, now: Double = System.currentTimeMillis().toDouble()) {
        map[paneId] = now
        // Persisted as Long, so fractions are truncated: hide("a", 1.9) keeps 1.9 in memory but
        // reloads as 1.0.
        prefs?.edit()?.putLong(KEY_PREFIX + paneId, now.toLong())?.apply()
    }

    /** Removes [paneId] from the hidden set. */
    fun unhide(paneId: String) {
        map.remove(paneId)
        prefs?.edit()?.remove(KEY_PREFIX + paneId)?.apply()
    }

    fun isHidden(paneId: String): Boolean = map.containsKey(paneId)
    fun hiddenAtMs(paneId: String): Double? = map[paneId]
    /**
     * Returns a copy, so later hide or unhide calls do not change a set already handed out.
     */
    fun getHiddenPaneIds(): Set<String> = map.keys.toSet()

    private companion object {
        const val KEY_PREFIX: String = "hiddenPane."
    }
}
