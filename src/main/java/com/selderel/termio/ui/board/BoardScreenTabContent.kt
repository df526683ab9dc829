/*
 * Renders the task board body in one of three states: a page-loading indicator, an empty-inbox
 * placeholder, or a summary strip above a lazily built list of status sections. The caller splits
 * tasks into per-status node lists beforehand. It passes them in with shared State holders for the
 * task feed, the loading flags, the truncation flag and the active filter. Content reads those
 * State values while composing, so a change to any of them recomposes the body. The active filter
 * decides which sections are emitted, and every section shares the same verify, reopen and open
 * callbacks and the expansion and focus data held in uiState.
 */
package com.selderel.termio.ui.board

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.selderel.termio.R
import com.selderel.termio.model.TaskItem
import com.selderel.termio.model.TaskStatus
import com.selderel.termio.store.BoardFilter
import com.selderel.termio.store.TaskNode
import com.selderel.termio.ui.designsystem.TermioEmpty
import com.selderel.termio.ui.designsystem.TermioPageLoading
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.testTagId

/**
 * Node lists are used exactly as given, with no filtering or sorting here. nodes only feeds the
 * total count in the summary strip, while each of the other lists backs one section.
 */
internal class BoardScreenTabContent(
    private val workerDone: List<TaskNode>,
    private val nodes: List<TaskNode>,
    private val inProgress: List<TaskNode>,
    private val onSelectFilter: (BoardFilter) -> Unit,
    private val fgSecondary: Color,
    private val uiState: BoardUiState,
    private val filterState: androidx.compose.runtime.State<BoardFilter>,
    private val onVerify: (String) -> Unit,
    private val onReopen: (String, String?, List<ByteArray>) -> Unit,
    private val openTask: (TaskItem) -> Unit,
    private val newTasks: List<TaskNode>,
    private val verified: List<TaskNode>,
    private val needsFix: List<TaskNode>,
    private val orphaned: List<TaskNode>,
    private val tasksState: androidx.compose.runtime.State<List<TaskItem>>,
    private val loadingState: androidx.compose.runtime.State<Boolean>,
    private val hasLoadedOnceState: androidx.compose.runtime.State<Boolean>,
    private val feedTruncatedState: androidx.compose.runtime.State<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        // The loading check runs first, so the spinner wins over the empty placeholder whenever
        // boardContentState reports LOADING for the current task count and flags.
        if (boardContentState(
                hasTasks = tasksState.value.isNotEmpty(),
                loading = loadingState.value,
                hasLoadedOnce = hasLoadedOnceState.value,
            ) == BoardContentState.LOADING
        ) {
            TermioPageLoading()
        } else if (tasksState.value.isEmpty() && hasLoadedOnceState.value) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                TermioEmpty(
                    icon = Icons.Filled.Inbox,
                    title = stringResource(R.string.board_empty_title),
                    description = stringResource(R.string.board_empty_description),
                )
            }
        } else {
            // Counts: all nodes, waiting for review, in progress
            SummaryStrip(
                nodes.size,
                workerDone.size,
                inProgress.size,
                filterState.value,
                onSelectFilter,
            )
            // The caption sits between the summary strip and the list, and is shown only while the
            // truncation flag is true.
            if (feedTruncatedState.value) {
                Text(
                    stringResource(R.string.board_feed_truncated),
                    modifier = Modifier.padding(
                        horizontal = TermioSpacing.screenGutter,
                        vertical = TermioSpacing.xs,
                    ),
                    color = fgSecondary,
                    style = TermioType.caption,
                )
            }
            // Scroll position lives in uiState.listState, which is held outside this class, so
            // rebuilding this body does not reset it. Sections are emitted in a fixed order:
            // spotlight, in progress, new, verified, needs fix, orphaned.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .testTagId("board-list"),
                state = uiState.listState,
                contentPadding = PaddingValues(
                    start = TermioSpacing.screenGutter,
                    top = TermioSpacing.sm,
                    end = TermioSpacing.screenGutter,
                    bottom = TermioSpacing.xl,
                ),
                verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
            ) {
                // Worker-done tasks form a single item with a constant key, so the whole spotlight
                // block keeps its identity as other items come and go. focusedTaskId is forwarded
                // so the section can single out one task.
                if (filterState.value.shows(TaskStatus.WORKER_DONE)) {
                    item(key = "spotlight") {
                        SpotlightSection(
                            nodes = workerDone,
                            onVerify = onVerify,
                            onReopen = onReopen,
                            onTap = openTask,
                            focusedTaskId = uiState.focusedTaskId,
                        )
                    }
                }
                if (filterState.value.shows(TaskStatus.IN_PROGRESS)) {
                    // The empty card appears only when the filter is exactly IN_PROGRESS. Under a
                    // broader filter that also shows in-progress work, an empty list still goes to
                    // statusSection.
                    if (filterState.value == BoardFilter.IN_PROGRESS && inProgress.isEmpty()) {
                        item(key = "in-progress-empty") {
                            InProgressEmptyCard()
                        }
                    } else {
                        // statusSection is called inside the LazyColumn builder, so it adds its
                        // entries to this list. All sections share uiState.expanded, and this one
                        // starts expanded.
                        statusSection(
                            status = TaskStatus.IN_PROGRESS,
                            nameRes = R.string.board_status_in_progress,
                            icon = Icons.Filled.Sync,
                            items = inProgress,
                            defaultExpanded = true,
                            expandedState = uiState.expanded,
                            focusedTaskId = uiState.focusedTaskId,
                            onVerify = onVerify,
                            onReopen = onReopen,
                            onTap = openTask,
                        )
                    }
                }
                if (filterState.value.shows(TaskStatus.NEW)) {
                    // New tasks start collapsed, as verified ones do, unlike the in-progress,
                    // needs-fix and orphaned sections.
                    statusSection(
                        status = TaskStatus.NEW,
                        nameRes = R.string.board_status_new,
                        icon = Icons.Filled.AddCircle,
                        items = newTasks,
                        defaultExpanded = false,
                        expandedState = uiState.expanded,
                        focusedTaskId = uiState.focusedTaskId,
                        onVerify = onVerify,
                        onReopen = onReopen,
                        onTap = openTask,
                    )
                }
                if (filterState.value.shows(TaskStatus.VERIFIED)) {
                    statusSection(
                        status = TaskStatus.VERIFIED,
                        nameRes = R.string.board_status_verified,
                        icon = Icons.Filled.CheckCircle,
                        items = verified,
                        defaultExpanded = false,
                        expandedState = uiState.expanded,
                        focusedTaskId = uiState.focusedTaskId,
                        onVerify = onVerify,
                        onReopen = onReopen,
                        onTap = openTask,
                    )
                }
                if (filterState.value.shows(TaskStatus.NEEDS_FIX)) {
                    statusSection(
                        status = TaskStatus.NEEDS_FIX,
                        nameRes = R.string.board_status_needs_fix,
                        icon = Icons.Filled.BugReport,
                        items = needsFix,
                        defaultExpanded = true,
                        expandedState = uiState.expanded,
                        focusedTaskId = uiState.focusedTaskId,
                        onVerify = onVerify,
                        onReopen = onReopen,
                        onTap = openTask,
                    )
                }
                if (filterState.value.shows(TaskStatus.ORPHANED)) {
                    // Orphaned tasks are labelled with the stalled-status string rather than one
                    // named after ORPHANED, and the section starts expanded.
                    statusSection(
                        status = TaskStatus.ORPHANED,
                        nameRes = R.string.board_status_stalled,
                        icon = Icons.Filled.Warning,
                        items = orphaned,
                        defaultExpanded = true,
                        expandedState = uiState.expanded,
                        focusedTaskId = uiState.focusedTaskId,
                        onVerify = onVerify,
                        onReopen = onReopen,
                        onTap = openTask,
                    )
                }
            }
        }
    }
}
