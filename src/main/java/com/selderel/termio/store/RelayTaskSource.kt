/*
 * Implements TaskSource as a pass-through to RelayClient for listing, creating, verifying,
 * reopening and deleting tasks and for reading a task's events and detail. The one piece of local
 * state is the truncation flag, copied from the relay right after fetchTasks returns, so it
 * reflects the latest completed fetch and stays false until one succeeds.
 */
package com.selderel.termio.store

import com.selderel.termio.model.TaskEvent
import com.selderel.termio.model.TaskItem
import com.selderel.termio.network.RelayClient

class RelayTaskSource(private val relay: RelayClient) : TaskSource {
    override suspend fun fetchTasks(): List<TaskItem> {
        // If this call throws, the copy below is skipped and the flag keeps its previous value.
        val tasks = relay.fetchTasks()
        // Mirror the relay's truncation flag for the feed just fetched.
        lastTasksFeedTruncated = relay.lastTasksFeedTruncated
        return tasks
    }
    /**
     * Only fetchTasks assigns this, so fetchTaskDetail and the other calls leave it unchanged.
     */
    override var lastTasksFeedTruncated: Boolean = false
        private set
    override suspend fun createTask(title: String, agentTeam: String, priority: String, tags: List<String>): TaskItem =
        relay.createTask(title, agentTeam, priority, tags)
    override suspend fun verifyTask(id: String): TaskItem = relay.verifyTask(id)
    override suspend fun reopenTask(id: String, note: String, images: List<Pair<String, String>>): TaskItem =
        relay.reopenTask(id, note, images)
    override suspend fun deleteTask(id: String) {
        relay.deleteTask(id)
    }
    override suspend fun fetchTaskEvents(id: String): List<TaskEvent> = relay.fetchTaskEvents(id)
    override suspend fun fetchTaskDetail(id: String): List<TaskItem> = relay.fetchTaskDetail(id)
}
