package com.selderel.termio.store

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selderel.termio.model.CrewProjectGroup

/** Per-device project display-name overrides, keyed by raw project name. Stored
 *  in SharedPreferences under [KEY_PREFIX] + the raw project name. */
class ProjectAliasStore(private val prefs: SharedPreferences? = null) {
    /**
     * Compose state, so UI reading displayName recomposes after setAlias. It is loaded once at
     * construction, and a null prefs gives an empty map.
     */
    private var aliases by mutableStateOf(load())

    private fun load(): Map<String, String> {
        val p = prefs ?: return emptyMap()
        // Only String values under the prefix are kept, so "cb-project-alias-v1:foo" maps to
        // "foo". Other value types are skipped.
        return p.all.filterKeys { it.startsWith(KEY_PREFIX) }
            .mapNotNull { (k, v) -> (v as? String)?.let { k.removePrefix(KEY_PREFIX) to it } }
            .toMap()
    }

    /** A project's displayed name: its alias when set, otherwise the raw name. */
    fun displayName(rawProject: String): String = aliases[rawProject]?.trim().orEmpty().ifEmpty { rawProject }

    /** A group's title: its project's alias when set, otherwise the group's own display name. */
    fun displayName(group: CrewProjectGroup): String =
        displayName(group.project).takeIf { it != group.project } ?: group.displayName

    /** Sets the alias for [rawProject]; a blank alias removes it. */
    fun setAlias(alias: String, rawProject: String) {
        val trimmed = alias.trim()
        // Memory is updated before the prefs write, and a whitespace-only alias removes the entry.
        aliases = if (trimmed.isEmpty()) aliases - rawProject else aliases + (rawProject to trimmed)
        prefs?.edit()?.apply {
            if (trimmed.isEmpty()) remove(KEY_PREFIX + rawProject) else putString(KEY_PREFIX + rawProject, trimmed)
        }?.apply()
    }

    private companion object {
        const val KEY_PREFIX = "cb-project-alias-v1:"
    }
}
