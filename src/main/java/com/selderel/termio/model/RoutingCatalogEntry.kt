/*
 * Describes one routable executor with its identity, icon, capability and routing defaults.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so partial input still decodes.
 */
@Serializable
data class RoutingCatalogEntry(
    val kind: String = "",
    val label: String = "",
    val iconId: String = "",
    val capability: String = "general",
    val defaultWeight: Int = 0,
    val defaultMaxDifficulty: String = RoutingDifficulty.STANDARD.value,
    val defaultEnabled: Boolean = false,
)
