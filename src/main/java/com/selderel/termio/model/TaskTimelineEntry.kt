/*
 * Wraps task events and child task results as one timeline entry type with a shared id and sort
 * key.
 */
package com.selderel.termio.model

sealed interface TaskTimelineEntry {
    val entryId: String
    val sortKey: String

    data class Event(val event: TaskEvent) : TaskTimelineEntry {
        /**
         * The "ev:" and "child:" prefixes keep ids apart even when an event and a task share a raw
         * id.
         */
        override val entryId: String get() = "ev:${event.id}"
        override val sortKey: String get() = event.createdAt
    }

    data class ChildResult(val task: TaskItem) : TaskTimelineEntry {
        override val entryId: String get() = "child:${task.id}"
        /**
         * A task without createdAt gets an empty sort key.
         */
        override val sortKey: String get() = task.createdAt ?: ""
    }
}
