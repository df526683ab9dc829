/*
 * Holds a versioned, serializable list of routing entries. Both fields have defaults, so decoding
 * input that lacks them yields version 0 with no agents, and the companion provides a fixed
 * fallback catalog.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

/** 可路由执行器 catalog。 */
@Serializable
data class RoutingCatalog(
    val catalogVersion: Int = 0,
    val agents: List<RoutingCatalogEntry> = emptyList(),
) {
    companion object {
        /**
         * Six entries at version 1, in argument order kind, label, iconId, capability, weight, max
         * difficulty, enabled. Only claude and cursor start enabled, and only claude allows HEAVY
         * difficulty.
         */
        val fallback: RoutingCatalog =
            RoutingCatalog(
                catalogVersion = 1,
                agents = listOf(
                    RoutingCatalogEntry("claude", "Claude", "agent-claude", "general", 50, RoutingDifficulty.HEAVY.value, true),
                    RoutingCatalogEntry("cursor", "Cursor", "agent-cursor", "general", 25, RoutingDifficulty.STANDARD.value, true),
                    RoutingCatalogEntry("codex", "Codex", "agent-codex", "general", 15, RoutingDifficulty.STANDARD.value, false),
                    RoutingCatalogEntry("agy", "agy", "agent-agy", "general", 25, RoutingDifficulty.STANDARD.value, false),
                    RoutingCatalogEntry("codebuddy", "CodeBuddy", "agent-codebuddy", "general", 15, RoutingDifficulty.STANDARD.value, false),
                    RoutingCatalogEntry("opencode", "OpenCode", "agent-opencode", "general", 15, RoutingDifficulty.STANDARD.value, false),
                ),
            )
    }
}
