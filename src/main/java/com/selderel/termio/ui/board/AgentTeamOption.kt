/*
 * Immutable value for one agent team choice, carrying its agent count and whether it has activity.
 */
package com.selderel.termio.ui.board

data class AgentTeamOption(
    val name: String,
    val agentCount: Int,
    val hasActivity: Boolean,
)
