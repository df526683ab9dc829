package com.selderel.termio.store

import android.content.SharedPreferences

/**
 * Per-pane local custom display name, keyed by pane id and persisted to
 * SharedPreferences under `paneName.<id>`.
 *
 * Empty or whitespace-only input clears the name.
 */
class PaneNameStore(private val prefs: SharedPreferences? = null) {
    /**
     * Loaded once at construction, so later changes written by other instances are not seen.
     */
    private val names: MutableMap<String, String> = readAll()

    // Full scan of all preferences, keeping string values under the key prefix.
    private fun readAll(): MutableMap<String, String> {
        val p = prefs ?: return mutableMapOf()
        val out = mutableMapOf<String, String>()
        // Non-string values under the prefix are skipped, and the prefix is stripped to recover
        // the pane id.
        for ((k, v) in p.all) {
            if (k.startsWith(KEY_PREFIX) && v is String) {
                out[k.removePrefix(KEY_PREFIX)] = v
            }
        }
        return out
    }

    fun customName(paneId: String): String? = names[paneId]

    fun setName(raw: String, paneId: String) {
        // Names are stored trimmed; for example, "  build " becomes "build".
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) {
            names.remove(paneId)
            // Memory and prefs are updated together so customName matches what is persisted.
            prefs?.edit()?.remove("$KEY_PREFIX$paneId")?.apply()
        } else {
            names[paneId] = trimmed
            prefs?.edit()?.putString("$KEY_PREFIX$paneId", trimmed)?.apply()
        }
    }

    fun clear(paneId: String) {
        setName("", paneId)
    }

    private companion object {
        const val KEY_PREFIX = "paneName."
    }
}
