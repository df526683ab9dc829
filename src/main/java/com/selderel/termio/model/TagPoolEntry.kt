package com.selderel.termio.model

import kotlinx.serialization.Serializable

/** 中转标签池条目。 */
@Serializable
data class TagPoolEntry(
    val key: String = "",
    val label: String = key,
    val definition: String = "",
    val agentKind: String = RoutingAgentKind.CLAUDE.kind,
)
