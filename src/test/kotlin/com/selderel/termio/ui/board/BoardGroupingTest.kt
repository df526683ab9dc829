/*
 * Checks how the task board arranges fetched tasks: a store loads rows from a `TaskSource`,
 * `buildTaskTree` turns them into demand roots with their children, and roots are grouped by
 * effective status. It also checks the filter toggle on the same store. The fake source answers
 * only `fetchTasks`, so the store paths under test must never reach another source call.
 */
package com.selderel.termio.ui.board

import com.selderel.termio.model.TaskEvent
import com.selderel.termio.model.TaskItem
import com.selderel.termio.model.TaskRollup
import com.selderel.termio.model.TaskStatus
import com.selderel.termio.store.BoardFilter
import com.selderel.termio.store.TaskBoardStore
import com.selderel.termio.store.TaskSource
import com.selderel.termio.store.buildTaskTree
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BoardGroupingTest {
    private class Tasks(val rows: List<TaskItem>) : TaskSource {
        override suspend fun fetchTasks() = rows
        override suspend fun fetchTaskDetail(id: String): List<TaskItem>? = TODO()
        override suspend fun createTask(title: String, agentTeam: String, priority: String, tags: List<String>): TaskItem = TODO()
        override suspend fun reopenTask(id: String, note: String, images: List<Pair<String, String>>): TaskItem = TODO()
        override suspend fun verifyTask(id: String): TaskItem = TODO()
        override suspend fun deleteTask(id: String) = TODO()
        override suspend fun fetchTaskEvents(id: String): List<TaskEvent> = TODO()
    }

    @Test
    fun boardTreeKeepsDemandsWithChildrenAndSortsThemByEffectiveStatus() = runBlocking {
        // d1's own status is "new", but its rollup says "worker_done", and the rollup is what
        // decides its group below.
        val store = TaskBoardStore(Tasks(listOf(
            TaskItem("d1", "demand", status = "new", rollup = TaskRollup(status = "worker_done", done = 1, total = 2)),
            TaskItem("w1", "work", status = "worker_done", parentId = "d1", taskType = "work"),
            TaskItem("w2", "work", status = "in_progress", parentId = "d1", taskType = "work"),
            TaskItem("loose", "top-level work", status = "in_progress", taskType = "work"),
            TaskItem("d2", "demand", status = "verified"),
            TaskItem("stray", "child of a missing demand", status = "needs_fix", parentId = "gone"),
            TaskItem("d3", "demand", status = "no-such-status"),
        )))
        // `refresh` must run before reading `store.tasks`, which otherwise holds nothing fetched.
        store.refresh()

        val nodes = buildTaskTree(store.tasks.value)
        // The top-level "work" row is no demand and leaves the board; the stray child surfaces as a
        // root after the real roots.
        assertEquals(listOf("d1", "d2", "d3", "stray"), nodes.map { it.task.id })
        // Children stay under their demand in fetch order.
        assertEquals(listOf("w1", "w2"), nodes[0].children.map { it.id })
        // An unrecognised status such as "no-such-status" falls back to NEW, and an orphaned child
        // keeps its own status.
        assertEquals(
            mapOf(
                TaskStatus.WORKER_DONE to listOf("d1"),
                TaskStatus.VERIFIED to listOf("d2"),
                TaskStatus.NEW to listOf("d3"),
                TaskStatus.NEEDS_FIX to listOf("stray"),
            ),
            nodes.groupBy { it.task.effectiveStatus }.mapValues { (_, v) -> v.map { it.task.id } },
        )
    }

    @Test
    fun filterTapTogglesBackToAllAndShowsOnlyItsStatus() {
        val store = TaskBoardStore(Tasks(emptyList()))
        // `applyFilter` returns the filter now in effect. NEEDS_YOU shows WORKER_DONE but not
        // IN_PROGRESS.
        assertEquals(BoardFilter.NEEDS_YOU, store.applyFilter(BoardFilter.NEEDS_YOU))
        assertTrue(store.filter.value.shows(TaskStatus.WORKER_DONE))
        assertFalse(store.filter.value.shows(TaskStatus.IN_PROGRESS))
        // Tapping the active filter again toggles it back to ALL, and ALL shows every status,
        // ORPHANED included.
        assertEquals(BoardFilter.ALL, store.applyFilter(BoardFilter.NEEDS_YOU))
        assertEquals(BoardFilter.IN_PROGRESS, store.applyFilter(BoardFilter.IN_PROGRESS))
        assertFalse(store.filter.value.shows(TaskStatus.NEW))
        assertEquals(BoardFilter.ALL, store.applyFilter(BoardFilter.ALL))
        assertTrue(store.filter.value.shows(TaskStatus.ORPHANED))
    }
}
