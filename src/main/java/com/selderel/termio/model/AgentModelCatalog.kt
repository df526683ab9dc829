/*
 * Supplies model choices and a default per crew agent kind, preferring a runtime-fetched catalog
 * over built-in lists. refresh replaces the observable served map only when a fetch returns
 * non-null without throwing, and options, label and the ForAgent helpers all read through it.
 */
package com.selderel.termio.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object AgentModelCatalog {
    private val claudeAliases = listOf("opus", "sonnet", "haiku")
    /**
     * Keyed by lowercased kind name; held in Compose state so readers recompose when refresh
     * replaces it, and settable only inside the module.
     */
    var served by mutableStateOf<Map<String, List<AgentModelOption>>?>(null)
        internal set

    // A failed fetch keeps the previously served catalog.
    suspend fun refresh(fetch: suspend () -> Map<String, List<AgentModelOption>>?) { runCatching { fetch() }.getOrNull()?.let { served = it } }

    fun options(kind: CrewAgentKind, served: Map<String, List<AgentModelOption>>? = this.served): List<AgentModelOption> {
        // The served list is only trusted when it contains this kind's default value.
        served?.get(kind.name.lowercase())?.takeIf { list -> list.any { it.value == defaultValue(kind) } }?.let { return it }
        // Fallback: CURSOR gets "auto" labelled "Auto", other kinds get "default", and CLAUDE also
        // appends Opus, Sonnet and Haiku.
        val default = AgentModelOption(sentinel(kind), if (kind == CrewAgentKind.CURSOR) "Auto" else "Default")
        return if (kind == CrewAgentKind.CLAUDE) listOf(default) + claudeAliases.map { AgentModelOption(it, it.replaceFirstChar(Char::uppercase)) } else listOf(default)
    }

    /**
     * For CLAUDE this is "sonnet", so a served Claude list without a sonnet entry is ignored.
     */
    fun defaultValue(kind: CrewAgentKind): String = if (kind == CrewAgentKind.CLAUDE) "sonnet" else sentinel(kind)
    private fun sentinel(kind: CrewAgentKind): String = if (kind == CrewAgentKind.CURSOR) "auto" else "default"
    fun optionsForAgent(agentRaw: String): List<AgentModelOption> = options(CrewAgentKind.from(agentRaw))
    fun defaultValueForAgent(agentRaw: String): String = defaultValue(CrewAgentKind.from(agentRaw))
    /**
     * Unknown values are returned unchanged as their own label.
     */
    fun label(value: String, agentRaw: String): String = optionsForAgent(agentRaw).firstOrNull { it.value == value }?.label ?: value
}
