/*
 * Holds an in-memory task board that serves as a TaskSource without a network. A flat list stores
 * every item, and children point at their root through parentId. Reads build views over that list:
 * roots with a computed rollup, or the children of one root. Mutations call writable() before they
 * change the list, so a read-only instance throws and leaves the seed untouched.
 */
package com.selderel.termio.store

import com.selderel.termio.model.TaskEvent
import com.selderel.termio.model.TaskItem
import com.selderel.termio.model.TaskRollup
import com.selderel.termio.model.TaskStatus

/**
 * Offline task board: a demo seed of parents, their children and standalone
 * tasks, plus a parent-centric event stream.
 * Mutations update local state for the session; [readOnly] sources reject them
 * with the demo's read-only reason.
 */
class MockTaskSource(private val readOnly: Boolean = false) : TaskSource {
    /**
     * Items are ordered newest first. Roots have a null parentId, and a child names its root's id;
     * the seed nests only one level deep.
     */
    private val store = mutableListOf(
        TaskItem(
            id = "p1", title = "Ship the new Board experience", agentTeam = "Termio",
            status = TaskStatus.IN_PROGRESS.wire, createdBy = "owner",
        ),
        TaskItem(
            id = "p1c1", title = "Relay: tasks table + endpoints", agentTeam = "Termio",
            status = TaskStatus.VERIFIED.wire, result = "✓ done: migration + 4 endpoints + tests green.",
            createdBy = "owner", parentId = "p1",
        ),
        TaskItem(
            id = "p1c2", title = "iOS Board tab", agentTeam = "Termio",
            status = TaskStatus.WORKER_DONE.wire, result = "✓ done: spotlight + sections + create sheet; builds clean.",
            createdBy = "owner", parentId = "p1",
        ),
        TaskItem(
            id = "p1c3", title = "Android Board tab", agentTeam = "Termio",
            status = TaskStatus.IN_PROGRESS.wire,
            createdBy = "owner", parentId = "p1", workingPane = "%155",
        ),
        TaskItem(
            id = "p2", title = "Localize onboarding copy", agentTeam = "Termio",
            status = TaskStatus.IN_PROGRESS.wire, createdBy = "owner",
        ),
        TaskItem(
            id = "p2c1", title = "Extract strings", agentTeam = "Termio",
            status = TaskStatus.WORKER_DONE.wire, result = "✓ done: 42 strings extracted.",
            createdBy = "owner", parentId = "p2",
        ),
        TaskItem(
            id = "p2c2", title = "zh-Hans translation", agentTeam = "Termio",
            status = TaskStatus.VERIFIED.wire, result = "✓ done: reviewed.",
            createdBy = "owner", parentId = "p2",
        ),
        TaskItem(
            id = "t3", title = "Refactor pairing-token TTL handling", agentTeam = "Termio",
            status = TaskStatus.IN_PROGRESS.wire,
            createdBy = "owner", workingPane = "%2",
        ),
        TaskItem(
            id = "t6", title = "Audit RDS slow-query log", agentTeam = "Moras",
            status = TaskStatus.NEW.wire, priority = "high",
            createdBy = "owner",
        ),
        TaskItem(
            id = "t7", title = "Fix tunnel /api/tunnels 404 route ordering", agentTeam = "Termio",
            status = TaskStatus.VERIFIED.wire, createdBy = "owner",
        ),
        TaskItem(
            id = "t8", title = "Onboarding checklist copy", agentTeam = "Termio",
            status = TaskStatus.NEEDS_FIX.wire,
            note = "step 3 still shows the old wording",
            createdBy = "owner",
        ),
    )
    /**
     * Counter for created ids, so the first created task is "mock-100" and the next is "mock-101".
     */
    private var seq = 100

    private fun writable() {
        // error() throws IllegalStateException, which is the signal that callers receive in
        // read-only mode.
        if (readOnly) error("Demo mode is read-only — the sample board was not changed.")
    }

    /**
     * Each root is rebuilt on every call by scanning the whole list for its children, so the
     * rollups always match the current statuses.
     */
    override suspend fun fetchTasks(): List<TaskItem> =
        store.filter { it.parentId == null }.map { parent ->
            val children = store.filter { it.parentId == parent.id }
            // A root without children gets a null rollup, so computeRollup never sees an empty
            // list.
            parent.copy(
                rollup = if (children.isEmpty()) null else computeRollup(children),
                taskType = "demand",
            )
        }

    // Only tasks that have children get the demo event stream.
    override suspend fun fetchTaskEvents(id: String): List<TaskEvent> =
        if (store.any { it.parentId == id }) listOf(
            TaskEvent(id = "$id-e1", taskId = id, eventType = "created", actor = "owner",
                body = "Owner raised this demand — the manager breaks it into work and dispatches.",
                createdAt = "2026-07-16T09:00:00Z"),
            TaskEvent(id = "$id-e2", taskId = id, eventType = "note", actor = "manager",
                body = "Broke this into sub-items; dispatching to the crew now.",
                createdAt = "2026-07-16T09:05:00Z"),
            TaskEvent(id = "$id-e3", taskId = id, eventType = "dispatched", actor = "manager",
                body = "first sub-item → worker", createdAt = "2026-07-16T09:06:00Z"),
            TaskEvent(id = "$id-e4", taskId = id, eventType = "status_change", actor = "system",
                body = "new → in_progress", createdAt = "2026-07-16T09:07:00Z"),
        ) else emptyList()

    /**
     * Returns only direct children, marked "work"; a leaf or unknown id yields an empty list.
     */
    override suspend fun fetchTaskDetail(id: String): List<TaskItem> =
        store.filter { it.parentId == id }.map { it.copy(taskType = "work") }

    override suspend fun createTask(title: String, agentTeam: String, priority: String, tags: List<String>): TaskItem {
        writable()
        val task = TaskItem(
            id = "mock-${seq++}", title = title, agentTeam = agentTeam,
            status = TaskStatus.NEW.wire, priority = priority,
            createdBy = "owner", tags = tags,
        )
        // Inserting at index 0 keeps the newest task first in fetchTasks order.
        store.add(0, task)
        return task
    }

    override suspend fun verifyTask(id: String): TaskItem {
        writable()
        if (store.any { it.parentId == id }) {
            // Children are verified before their root, so the root's later rollup reads verified
            // with done equal to the child count.
            store.replaceAll { if (it.parentId == id) it.copy(status = TaskStatus.VERIFIED.wire) else it }
        }
        // replace throws IndexOutOfBoundsException when the id is absent, because indexOfFirst
        // returns -1.
        return replace(id) { it.copy(status = TaskStatus.VERIFIED.wire) }
    }

    override suspend fun reopenTask(id: String, note: String, images: List<Pair<String, String>>): TaskItem = replace(id) {
        // The read-only check runs inside the transform, after the lookup but before the list is
        // written, so a rejected call still changes nothing. With an unknown id, the index error
        // is raised first.
        writable()
        it.copy(status = TaskStatus.NEEDS_FIX.wire, note = note)
    }

    /**
     * Removal reaches the item and its direct children only, which covers the one-level nesting of
     * the seed.
     */
    override suspend fun deleteTask(id: String) {
        writable()
        // Cascade: a root takes its children with it.
        store.removeAll { it.id == id || it.parentId == id }
    }

    /**
     * Looks up the item by id and writes the transformed copy back into the same slot, which keeps
     * the board order unchanged.
     */
    private fun replace(id: String, transform: (TaskItem) -> TaskItem): TaskItem {
        val index = store.indexOfFirst { it.id == id }
        val updated = transform(store[index])
        store[index] = updated
        return updated
    }

    /** Rollup: any needs_fix → needs_fix; all verified → verified;
     *  all done → worker_done; otherwise in_progress once any child left new, else new. */
    private fun computeRollup(children: List<TaskItem>): TaskRollup {
        val statuses = children.map { it.statusEnum }
        val done = statuses.count { it == TaskStatus.WORKER_DONE || it == TaskStatus.VERIFIED }
        // Branch order decides ties: any needs_fix wins before verified is checked. For p1, the
        // children are verified, worker_done and in_progress. No needs_fix is present and not all
        // are verified. in_progress is unfinished and not new, so the result is in_progress.
        val task: TaskStatus = when {
            statuses.any { it == TaskStatus.NEEDS_FIX } -> TaskStatus.NEEDS_FIX
            statuses.all { it == TaskStatus.VERIFIED } -> TaskStatus.VERIFIED
            // Reached only when some child is unfinished, meaning neither worker_done nor
            // verified. For p2, with worker_done and verified, this branch fails and the else
            // branch gives worker_done.
            statuses.any { it != TaskStatus.WORKER_DONE && it != TaskStatus.VERIFIED } ->
                if (statuses.any { it != TaskStatus.NEW }) TaskStatus.IN_PROGRESS else TaskStatus.NEW
            else -> TaskStatus.WORKER_DONE
        }
        // The count holds finished children over the total: p1 gives (in_progress, 2, 3) and p2
        // gives (worker_done, 2, 2).
        return TaskRollup(task.wire, done, children.size)
    }
}
