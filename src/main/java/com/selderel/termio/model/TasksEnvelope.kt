/*
 * Serializable task list plus optional feed metadata; each field has a default when it is missing
 * from the input.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
data class TasksEnvelope(
    val tasks: List<TaskItem> = emptyList(),
    val meta: TaskFeedMeta? = null
)
