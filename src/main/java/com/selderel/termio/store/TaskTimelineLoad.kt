package com.selderel.termio.store

import com.selderel.termio.model.TaskTimelineEntry

/** One timeline read. [entries] is everything that read could assemble
 *  (possibly just the parent). [childrenFetchFailed] tells the UI that
 *  fetching children failed, so the content may be incomplete and must
 *  not present itself as full. */
data class TaskTimelineLoad(
    val entries: List<TaskTimelineEntry>,
    val childrenFetchFailed: Boolean = false,
)
