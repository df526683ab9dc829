/*
 * Serializable feed summary: total count, a limit defaulting to 100, a truncation flag.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
data class TaskFeedMeta(
    val total: Int = 0,
    val limit: Int = 100,
    val truncated: Boolean = false,
)
