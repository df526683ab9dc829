package com.selderel.termio.network

/**
 * Result of creating a crew.
 */
data class CrewCreateResult(
    val crewId: String,
    val panes: List<String>,
)
