package com.selderel.termio.model

import kotlinx.serialization.Serializable

/**
 * A single event belonging to a task.
 */
@Serializable
data class TaskEvent(
    val id: String,
    val taskId: String = "",
    /**
     * Event kind; defaults to "note".
     */
    val eventType: String = "note",
    val actor: String? = null,
    val body: String? = null,
    val createdAt: String = "",
)
