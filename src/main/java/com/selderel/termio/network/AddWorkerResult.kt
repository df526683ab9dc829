package com.selderel.termio.network

/**
 * Result of adding one or more worker panes.
 */
data class AddWorkerResult(
    val paneIds: List<String>,
    val spawnedCount: Int,
    val requestedCount: Int,
    val partial: Boolean,
)
