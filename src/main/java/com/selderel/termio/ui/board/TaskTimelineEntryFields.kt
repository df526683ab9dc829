package com.selderel.termio.ui.board

import com.selderel.termio.model.TaskStatus
import com.selderel.termio.model.TaskTimelineEntry
import com.selderel.termio.model.isOwnerOriginatedActor

/** Who wrote a timeline entry: "owner" for an owner-originated event, else "agent" (events of agents, workers' results). */
internal val TaskTimelineEntry.role: String
    get() = when (this) {
        is TaskTimelineEntry.Event -> if (isOwnerOriginatedActor(event.actor)) "owner" else "agent"
        is TaskTimelineEntry.ChildResult -> "agent"
    }

/** The entry's text: the event body, or the worker's result. */
internal val TaskTimelineEntry.body: String
    get() = when (this) {
        is TaskTimelineEntry.Event -> event.body.orEmpty()
        is TaskTimelineEntry.ChildResult -> task.result.orEmpty()
    }

/** True when the entry reports the work as done: a worker's result once its subtask is done or verified, or a text with a done marker. */
internal val TaskTimelineEntry.claimsCompletion: Boolean
    get() = when (this) {
        is TaskTimelineEntry.ChildResult -> task.statusEnum == TaskStatus.WORKER_DONE || task.statusEnum == TaskStatus.VERIFIED
        is TaskTimelineEntry.Event -> stripDonePrefix(body) != body.trim()
    }
