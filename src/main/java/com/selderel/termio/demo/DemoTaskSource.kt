/*
 * Supplies a fixed task list for demo mode: reads return hard-coded or empty data and every
 * mutating call throws, so the board can never change.
 */
package com.selderel.termio.demo

import com.selderel.termio.model.TaskEvent
import com.selderel.termio.model.TaskItem
import com.selderel.termio.model.TaskStatus
import com.selderel.termio.store.TaskSource
import kotlin.Pair

class DemoTaskSource : TaskSource {
    /**
     * One task per status shown. workingPane "%demo-4" is Nova's pane and session.
     */
    private val tasks = listOf(
        TaskItem("demo-task-1", "Prepare the launch checklist", "Team Demo", TaskStatus.WORKER_DONE.wire, "Release notes reviewed and ready for the team.", createdBy = "owner"),
        TaskItem("demo-task-2", "Refresh the onboarding flow", "Team Demo", TaskStatus.IN_PROGRESS.wire, "Reviewing the latest screens and copy now.", createdBy = "owner", workingPane = "%demo-4"),
        TaskItem("demo-task-3", "Plan the reviewer walkthrough", "Team Demo", TaskStatus.NEW.wire, createdBy = "owner"),
        TaskItem("demo-task-4", "Review responsive layouts", "Team Demo", TaskStatus.VERIFIED.wire, "Checked the main flows on phone and desktop sizes.", createdBy = "owner"),
    )

    /**
     * Returns the same four-task list on every call, with each status stored as its TaskStatus
     * wire value.
     */
    override suspend fun fetchTasks() = tasks
    /**
     * No events or details exist for any id, including the four listed tasks.
     */
    override suspend fun fetchTaskEvents(id: String) = emptyList<TaskEvent>()
    override suspend fun fetchTaskDetail(id: String) = emptyList<TaskItem>()
    /**
     * Create, verify, reopen and delete all end in error(), which throws an IllegalStateException
     * whose message says the board was not changed.
     */
    override suspend fun createTask(title: String, agentTeam: String, priority: String, tags: List<String>): TaskItem = readOnly()
    override suspend fun verifyTask(id: String): TaskItem = readOnly()
    override suspend fun reopenTask(id: String, note: String, images: List<Pair<String, String>>): TaskItem = readOnly()
    override suspend fun deleteTask(id: String): Unit = readOnly()
    private fun readOnly(): Nothing = error("Demo mode is read-only — the sample board was not changed.")
}
