/*
 * Holds the task board's state as flows and keeps it in step with a TaskSource. start saves a
 * scope and runs the first refresh. resetForAccountChange, reached through the coordinator this
 * store registers with, clears state and refreshes again in that saved scope. verify and reopen
 * call the source and then reload the whole list silently, while delete removes rows first and
 * puts the old list back if the call fails. loadTimeline joins events with cached and fetched
 * subtasks, and buildTaskTree groups a flat list into parent and child nodes.
 */
package com.selderel.termio.store

import com.selderel.termio.model.TaskItem
import com.selderel.termio.model.mergeTaskTimeline
import com.selderel.termio.ui.board.ReopenImageEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Store for Task Board data.
 */
class TaskBoardStore(
    private val source: TaskSource,
    coordinator: AccountResetCoordinator? = null,
) : AccountScopedStore {
    /**
     * Set by start; until then resetForAccountChange clears state but launches no reload.
     */
    private var scope: CoroutineScope? = null
    private val _tasks = MutableStateFlow<List<TaskItem>>(emptyList())
    val tasks: StateFlow<List<TaskItem>> = _tasks.asStateFlow()
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    private val _hasLoadedOnce = MutableStateFlow(false)
    val hasLoadedOnce: StateFlow<Boolean> = _hasLoadedOnce.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    /**
     * Copied from the source after each successful fetch.
     */
    private val _feedTruncated = MutableStateFlow(false)
    val feedTruncated: StateFlow<Boolean> = _feedTruncated.asStateFlow()

    private val _filter = MutableStateFlow(BoardFilter.ALL)
    val filter: StateFlow<BoardFilter> = _filter.asStateFlow()

    init {
        coordinator?.register(this)
    }

    fun start(scope: CoroutineScope) {
        this.scope = scope
        scope.launch { refresh() }
    }

    override fun resetForAccountChange() {
        _tasks.value = emptyList()
        _hasLoadedOnce.value = false
        _error.value = null
        _filter.value = BoardFilter.ALL
        // Runs in the scope given to start, so a reset before start leaves the board empty until a
        // later refresh.
        scope?.launch { refresh() }
    }

    fun applyFilter(tapped: BoardFilter): BoardFilter {
        // Tapping the active filter again toggles it off, so tapping X twice gives X and then ALL;
        // tapping ALL always stays on ALL.
        _filter.value = if (tapped == _filter.value && tapped != BoardFilter.ALL) {
            BoardFilter.ALL
        } else {
            tapped
        }
        return _filter.value
    }

    /** @param silent background pass, skips the loading flag */
    suspend fun refresh(silent: Boolean = false) {
        // Silent passes leave the loading flag alone, so a refresh after an edit does not show a
        // spinner.
        if (!silent) _loading.value = true
        _error.value = null
        try {
            // Only demands and tasks that have a parent are kept; a top-level task that is not a
            // demand is dropped.
            _tasks.value = source.fetchTasks().filter {
                it.isDemand || it.parentId != null
            }
            _feedTruncated.value = source.lastTasksFeedTruncated
            _hasLoadedOnce.value = true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _error.value = e.message ?: "Couldn't load tasks"
        } finally {
            if (!silent) _loading.value = false
        }
    }

    @Deprecated(
        message = "2026-09-30: manual Board task creation was retired; agents still create tasks.",
    )
    suspend fun create(
        title: String,
        agentTeam: String,
        priority: String,
        tags: List<String> = emptyList(),
    ): Boolean = try {
        val created = source.createTask(title, agentTeam, priority, tags)
        // The new task goes first, and any cached row with the same id is replaced rather than
        // duplicated.
        _tasks.value = listOf(created) + _tasks.value.filterNot { it.id == created.id }
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        _error.value = e.message ?: "Couldn't create task"
        false
    }

    suspend fun verify(id: String) = mutate { source.verifyTask(id) }

    suspend fun reopen(id: String, note: String, images: List<ByteArray> = emptyList()): Boolean {
        // Encoding runs on the IO dispatcher before the request is sent.
        val encoded = withContext(Dispatchers.IO) { ReopenImageEncoder.encode(images) }
        return mutate { source.reopenTask(id, note, encoded) }
    }

    suspend fun delete(id: String): Boolean {
        val prev = _tasks.value
        // Removes the task and its direct children at once; deeper descendants stay in the list.
        _tasks.value = prev.filterNot { it.id == id || it.parentId == id }
        return try {
            source.deleteTask(id)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Restores the exact list from before the optimistic removal.
            _tasks.value = prev
            _error.value = e.message ?: "Couldn't delete task"
            false
        }
    }

    private suspend fun mutate(op: suspend () -> TaskItem): Boolean = try {
        op()
        // The TaskItem returned by op is not used; the list is reloaded instead. If this reload
        // fails, refresh records the error itself and mutate still returns true.
        refresh(silent = true)
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        _error.value = e.message ?: "Couldn't update task"
        false
    }

    fun clearError() {
        _error.value = null
    }

    /**
     * Timeline for a demand. A failed event fetch counts as no events; a failed
     * subtask fetch is reported in the returned load.
     */
    suspend fun loadTimeline(demandId: String): TaskTimelineLoad {
        // Any failure here becomes an empty event list and is not reported.
        val events = runCatching { source.fetchTaskEvents(demandId) }.getOrDefault(emptyList())
        val detailResult = runCatching { source.fetchTaskDetail(demandId) }
        val subtasksFailed = detailResult.isFailure
        // Keeps only direct children of this demand from the fetched detail.
        val subtasks = detailResult.getOrDefault(emptyList()).orEmpty().filter { it.parentId == demandId }
        // Cached and fetched subtasks merged by id; fetched rows win on duplicates.
        val merged = (_tasks.value.filter { it.parentId == demandId } + subtasks)
            .associateBy { it.id }
            .values
            .toList()
        return TaskTimelineLoad(
            mergeTaskTimeline(events = events, children = merged),
            subtasksFailed,
        )
    }
}

/** Group a flat task list into 2-level nodes: top-level tasks with their
 *  direct children, keeping the input order. */
fun buildTaskTree(tasks: List<TaskItem>): List<TaskNode> {
    // Parent ids are known to be non-null after the filter, so the !! cannot throw.
    val childrenByParent = tasks.filter { it.parentId != null }.groupBy { it.parentId!! }
    val roots = tasks.filter { it.parentId == null }
    // Orphans (parent not among these tasks): show as roots so nothing vanishes.
    val rootIds = roots.map { it.id }.toSet()
    // This also lifts grandchildren to roots, because their parent is a child and not a root.
    val orphans = tasks.filter { it.parentId != null && it.parentId !in rootIds }
    // A task whose id has no children gets an empty child list.
    return (roots + orphans).map { root -> TaskNode(root, childrenByParent[root.id].orEmpty()) }
}
