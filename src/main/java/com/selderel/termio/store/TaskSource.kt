package com.selderel.termio.store

import com.selderel.termio.model.TaskEvent
import com.selderel.termio.model.TaskItem

/**
 * Backend behind the task board. Every call except the truncation flag suspends.
 */
interface TaskSource {
    /**
     * Read [lastTasksFeedTruncated] after this returns, since the flag describes the latest call.
     */
    suspend fun fetchTasks(): List<TaskItem>
    /** Fetch a task together with its children. Returns null when the
     *  detail is not available. */
    suspend fun fetchTaskDetail(id: String): List<TaskItem>?
    /** Create a new root task with the title, agent team, priority and tags
     *  the UI picked. Returns the created task. */
    suspend fun createTask(title: String, agentTeam: String, priority: String, tags: List<String> = emptyList()): TaskItem
    /** Reopen a task with a note and optional screenshots (each entry is
     *  `(mimeType, base64)`; empty = no images). Returns the refreshed task
     *  row so the caller can splice it into the list. */
    suspend fun reopenTask(id: String, note: String, images: List<Pair<String, String>>): TaskItem
    /** Mark a task as verified. Returns the refreshed row so the caller can
     *  splice it into the list (mirrors reopenTask). */
    suspend fun verifyTask(id: String): TaskItem
    /** Delete a task. */
    suspend fun deleteTask(id: String)

    /** Fetch the task's event log. */
    suspend fun fetchTaskEvents(id: String): List<TaskEvent>

    /** Whether the most recent [fetchTasks] response was a truncated feed.
     *  Defaults to false for sources that never truncate. */
    val lastTasksFeedTruncated: Boolean get() = false
}
