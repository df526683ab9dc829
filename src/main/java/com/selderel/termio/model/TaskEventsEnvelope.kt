package com.selderel.termio.model

import kotlinx.serialization.Serializable

/** Wrapper holding a list of task events. */
@Serializable
data class TaskEventsEnvelope(
    val events: List<TaskEvent> = emptyList(),
)
