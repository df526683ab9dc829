/*
 * Renders the board tab of a task list from a TaskBoardStore. BoardScreen collects the store's
 * flows, builds a task tree, groups its nodes by effective status, and then shows either the task
 * detail for the selected task or a lazy list made of a summary strip, a spotlight card and
 * collapsible status sections. BoardUiState is shared across these pieces. It holds the list
 * scroll state, the map of expanded sections keyed by section title, the selected task id and the
 * deep-link focus id. Taps in the summary strip go through the store's applyFilter. The resulting
 * filter decides which of the spotlight and status sections are added to the list.
 */
package com.selderel.termio.ui.board

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.model.TaskItem
import com.selderel.termio.model.TaskStatus
import com.selderel.termio.store.BoardFilter
import com.selderel.termio.store.TaskBoardStore
import com.selderel.termio.store.TaskNode
import com.selderel.termio.store.buildTaskTree
import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.designsystem.GlassBackground
import com.selderel.termio.ui.designsystem.LocalHazeState
import com.selderel.termio.ui.designsystem.TermioGlass
import com.selderel.termio.ui.designsystem.TermioIcon
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioRow
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTabPage
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.designsystem.glassSurface
import com.selderel.termio.ui.designsystem.isGlassChromeActive
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Remembers a [BoardUiState]; a new one is built whenever the list state changes. */
@Composable
fun rememberBoardUiState(): BoardUiState {
  // Remembered at this call site, so the scroll position outlives the LazyColumn while the detail
  // screen replaces it.
  val listState = rememberLazyListState()
  // Remembered separately from BoardUiState, so a rebuilt BoardUiState still gets this same map
  // and keeps the user's expand and collapse choices.
  val expanded = remember { mutableStateMapOf<String, Boolean>() }
  return remember(listState) { BoardUiState(listState, expanded) }
}

/**
 * Board tab: starts the store's observer, shows the task detail when one is
 * selected, and otherwise the summary strip, spotlight and status sections.
 *
 * Scroll state and the expanded-section map live in [state], which defaults
 * to [rememberBoardUiState].
 */
@Composable
fun BoardScreen(
  store: TaskBoardStore,
  modifier: Modifier = Modifier,
  onDeepLink: (String) -> Unit = {},
  state: BoardUiState = rememberBoardUiState(),
) {
  // Tied to this composable's lifetime, so the observer stops when it leaves composition.
  val scope = rememberCoroutineScope()
  // Each collectAsState recomposes the screen whenever its flow emits, so every value below
  // reflects the store's latest emission.
  val tasks by store.tasks.collectAsState()
  val loading by store.loading.collectAsState()
  val hasLoadedOnce by store.hasLoadedOnce.collectAsState()
  val feedTruncated by store.feedTruncated.collectAsState()
  val filter by store.filter.collectAsState()
  // One-shot start of the store's observer on the composition scope.
  LaunchedEffect(Unit) { store.start(scope) }

  // Open task detail via a state route so the system Back gesture closes the
  // detail first.
  val selectedTaskId = state.selectedTaskId
  // If the selected id is not in the current list, selectedTask is null and the board list is
  // shown instead of the detail.
  val selectedTask = selectedTaskId?.let { id -> tasks.firstOrNull { it.id == id } }
  // A task with a deep-link pane leaves the board and is remembered as focused, so its card can be
  // highlighted on return. Any other task opens the in-place detail.
  val openTask: (TaskItem) -> Unit = { task ->
    val pane = task.deepLinkPane
    if (pane != null) {
      state.focusedTaskId = task.id
      onDeepLink(pane)
    } else {
      state.selectedTaskId = task.id
    }
  }

  // Clear the deep-link focus highlight after 2.6s. Keyed on the id so a new
  // focus restarts the timer.
  LaunchedEffect(state.focusedTaskId) {
    if (state.focusedTaskId != null) {
      // The focus highlight lasts 2600 ms. A new focused id cancels this effect and starts a fresh
      // delay.
      delay(2600L)
      state.focusedTaskId = null
    }
  }

  // The tree is rebuilt only when the tasks list instance changes, and the grouping only when the
  // tree changes. Each node falls into exactly one group by its task's effectiveStatus.
  val nodes = remember(tasks) { buildTaskTree(tasks) }
  val byStatus = remember(nodes) { nodes.groupBy { it.task.effectiveStatus } }
  // A status with no nodes has no map entry, and orEmpty turns that into an empty list, so later
  // size and isEmpty checks never see null.
  val workerDone = byStatus[TaskStatus.WORKER_DONE].orEmpty()
  val inProgress = byStatus[TaskStatus.IN_PROGRESS].orEmpty()
  // Backlog shows high-priority tasks first.
  val backlog = byStatus[TaskStatus.NEW].orEmpty()
    .sortedByDescending { it.task.isHighPriority }
  val completed = byStatus[TaskStatus.VERIFIED].orEmpty()
  val needsFix = byStatus[TaskStatus.NEEDS_FIX].orEmpty()
  val orphaned = byStatus[TaskStatus.ORPHANED].orEmpty()

  // Launched on the composition scope, so a verify still in flight is cancelled if BoardScreen
  // leaves composition.
  val onVerify: (String) -> Unit = { taskId -> scope.launch { store.verify(taskId) } }
  // A null reopen message reaches the store as an empty string.
  val onReopen: (String, String?, List<ByteArray>) -> Unit = { taskId, msg, images ->
    scope.launch { store.reopen(taskId, msg.orEmpty(), images) }
  }

  // Selecting the in-progress filter also expands the in-progress section.
  val inProgressTitle = stringResource(R.string.board_status_in_progress)
  // The filter returned by applyFilter is checked, not the tapped one. The expanded key must be
  // the same localized title that StatusSection uses, which is why both read
  // R.string.board_status_in_progress.
  val onSelectFilter: (BoardFilter) -> Unit = { tapped ->
    if (store.applyFilter(tapped) == BoardFilter.IN_PROGRESS) {
      state.expanded[inProgressTitle] = true
    }
  }

  // Theme colours are read once here and passed into the text styles below.
  val fgPrimary = TermioTokens.fgPrimary()
  val fgSecondary = TermioTokens.fgSecondary()

  // Back is intercepted only while a task is selected, and it clears that selection.
  BackHandler(enabled = state.selectedTaskId != null) { state.selectedTaskId = null }

  // The early return keeps the board list out of composition while the detail is open.
  if (selectedTask != null) {
    // Re-resolve against the live store list so updates show in the open detail.
    val liveSel = remember(tasks, selectedTask.id) {
      tasks.firstOrNull { it.id == selectedTask.id } ?: selectedTask
    }
    // Each detail action that leaves the detail clears the selection right away, without waiting
    // for the launched store work to finish. onOpenPane sets the same focus highlight that
    // openTask sets.
    TaskDetailScreen(
      task = liveSel,
      modifier = modifier,
      onBack = { state.selectedTaskId = null },
      onDelete = {
        scope.launch { deleteTask(store, selectedTask) }
        state.selectedTaskId = null
      },
      onReopen = { msg, imgs ->
        scope.launch { reopenTask(store, selectedTask, msg, imgs) }
        state.selectedTaskId = null
      },
      onOpenPane = { panePath ->
        state.focusedTaskId = selectedTask.id
        state.selectedTaskId = null
        onDeepLink(panePath)
      },
      onVerify = {
        scope.launch { verifyTask(store, selectedTask) }
        state.selectedTaskId = null
      },
      loadTimeline = store::loadTimeline,
    )
    // Nothing below runs while the detail is shown.
    return
  }

  GlassBackground {
    // imePadding lifts the page content above the on-screen keyboard.
    TermioTabPage(
      modifier.imePadding(),
      {
        Text(
          stringResource(R.string.board_title),
          style = TermioType.headingSm.copy(color = fgPrimary),
        )
      },
    ) {
      // Every item carries a stable string key. LazyColumn rejects duplicate keys, and each branch
      // below adds each status section at most once, so the section keys built from status names
      // stay unique.
      LazyColumn(
        state = state.listState,
        contentPadding = PaddingValues(start = TermioSpacing.md, end = TermioSpacing.md, bottom = TermioSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
      ) {
        // total counts the nodes from buildTaskTree, not the raw tasks list. The needs-you figure
        // is the number of WORKER_DONE nodes.
        item(key = "summary") {
          SummaryStrip(nodes.size, workerDone.size, inProgress.size, filter, onSelectFilter)
        }
        // A caption tells the user the feed was cut short, shown above whatever content follows.
        if (feedTruncated) {
          item(key = "feed-truncated") {
            Text(
              stringResource(R.string.board_feed_truncated),
              modifier = Modifier.padding(horizontal = TermioSpacing.screenGutter),
              style = TermioType.caption.copy(color = fgSecondary),
            )
          }
        }
        when {
          // The order of these cases matters. The spinner appears only before the first load
          // completes, so later refreshes keep the list visible. When nothing is loading and no
          // load has finished, control falls through to the filter branches.
          loading && !hasLoadedOnce -> item(key = "loading") {
            Box(
              modifier = Modifier.fillMaxWidth().padding(vertical = TermioSpacing.lg),
              contentAlignment = Alignment.Center,
            ) {
              CircularProgressIndicator()
            }
          }
          // The empty message is driven by the raw tasks list and appears only after a load has
          // finished.
          hasLoadedOnce && tasks.isEmpty() -> item(key = "empty") {
            Text(
              stringResource(R.string.board_empty),
              modifier = Modifier.padding(horizontal = TermioSpacing.screenGutter),
              style = TermioType.caption.copy(color = fgSecondary),
            )
          }
          // The in-progress filter shows only the in-progress section, with the spotlight left
          // out. When that section is empty, statusSection adds nothing and the placeholder card
          // stands alone.
          filter == BoardFilter.IN_PROGRESS -> {
            if (inProgress.isEmpty()) {
              item(key = "in-progress-empty") { InProgressEmptyCard() }
            }
            statusSection(
              R.string.board_status_in_progress, Icons.Filled.PlayArrow, inProgress,
              TaskStatus.IN_PROGRESS, true, state.expanded, state.focusedTaskId,
              onVerify, onReopen, openTask,
            )
          }
          else -> {
            // Every filter other than IN_PROGRESS shows the spotlight. For example, NEEDS_YOU
            // shows the spotlight and nothing else.
            item(key = "spotlight") {
              SpotlightSection(workerDone, onVerify, onReopen, openTask, state.focusedTaskId)
            }
            // The full set of sections appears only under ALL. WORKER_DONE has no section here and
            // is shown through the spotlight. Verified and orphaned start collapsed, while the
            // other three start expanded.
            if (filter == BoardFilter.ALL) {
              statusSection(
                R.string.board_status_in_progress, Icons.Filled.PlayArrow, inProgress,
                TaskStatus.IN_PROGRESS, true, state.expanded, state.focusedTaskId,
                onVerify, onReopen, openTask,
              )
              statusSection(
                R.string.board_status_needs_fix, Icons.Filled.Build, needsFix,
                TaskStatus.NEEDS_FIX, true, state.expanded, state.focusedTaskId,
                onVerify, onReopen, openTask,
              )
              statusSection(
                R.string.board_status_new, Icons.Filled.Inbox, backlog,
                TaskStatus.NEW, true, state.expanded, state.focusedTaskId,
                onVerify, onReopen, openTask,
              )
              statusSection(
                R.string.board_status_verified, Icons.Filled.CheckCircle, completed,
                TaskStatus.VERIFIED, false, state.expanded, state.focusedTaskId,
                onVerify, onReopen, openTask,
              )
              statusSection(
                R.string.board_status_orphaned, Icons.Filled.Warning, orphaned,
                TaskStatus.ORPHANED, false, state.expanded, state.focusedTaskId,
                onVerify, onReopen, openTask,
              )
            }
          }
        }
      }
    }
  }
}

/** Adds one collapsible status section to the list; nothing when [items] is empty. */
internal fun LazyListScope.statusSection(
  nameRes: Int,
  icon: ImageVector,
  items: List<TaskNode>,
  status: TaskStatus,
  defaultExpanded: Boolean,
  expandedState: SnapshotStateMap<String, Boolean>,
  focusedTaskId: String?,
  onVerify: (String) -> Unit,
  onReopen: (String, String?, List<ByteArray>) -> Unit,
  onTap: (TaskItem) -> Unit,
) {
  // An empty section adds no item, so there is no header and no zero-count pill.
  if (items.isEmpty()) return
  // The key is derived from the status, so a section keeps its identity while its items or title
  // change.
  item(key = "section-${status.name}") {
    StatusSection(
      title = stringResource(nameRes),
      icon = icon,
      items = items,
      status = status,
      defaultExpanded = defaultExpanded,
      expandedState = expandedState,
      focusedTaskId = focusedTaskId,
      onVerify = onVerify,
      onReopen = onReopen,
      onTap = onTap,
    )
  }
}

/**
 * Header row with icon, title, a count pill and a rotating chevron. Tapping it toggles the
 * section, and the node cards appear and disappear through AnimatedVisibility. The expanded flag
 * comes from the shared map, falling back to defaultExpanded until the user taps.
 */
@Composable
private fun StatusSection(
  title: String,
  icon: ImageVector,
  items: List<TaskNode>,
  status: TaskStatus,
  defaultExpanded: Boolean,
  expandedState: SnapshotStateMap<String, Boolean>,
  focusedTaskId: String?,
  onVerify: (String) -> Unit,
  onReopen: (String, String?, List<ByteArray>) -> Unit,
  onTap: (TaskItem) -> Unit,
) {
  // The user's toggle, keyed by title, wins over the section's default.
  val expanded = expandedState[title] ?: defaultExpanded
  val fgPrimary = TermioTokens.fgPrimary()
  val fgSecondary = TermioTokens.fgSecondary()
  val fgMuted = TermioTokens.fgMuted()
  val bgElevated = TermioTokens.bgElevated()
  val borderSoft = TermioTokens.borderSoft()
  // The chevron turns from 0 to 90 degrees as the section expands. Its animation label includes
  // the title so each section's animation can be told apart.
  val chevronRotation by animateFloatAsState(
    targetValue = if (expanded) 90f else 0f,
    label = "chev-$title",
  )
  Column(modifier = Modifier.fillMaxWidth()) {
    // The click stores the negation of the effective value. A section with defaultExpanded true
    // and no map entry gets false on its first tap, and only then enters the map.
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .clickable { expandedState[title] = !expanded }
        .padding(top = TermioSpacing.xs, bottom = TermioSpacing.sm)
        .testTagId("board-section-$title"),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Icon(icon, contentDescription = null, modifier = Modifier.size(TermioIcon.md), tint = fgSecondary)
      Spacer(Modifier.width(TermioSpacing.sm))
      Text(title, style = TermioType.headingSm.copy(color = fgPrimary))
      Spacer(Modifier.width(TermioSpacing.sm))
      Box(
        modifier = Modifier
          .clip(RoundedCornerShape(50))
          .background(bgElevated)
          .border(1.dp, borderSoft, RoundedCornerShape(50))
          .padding(horizontal = TermioSpacing.sm, vertical = 1.dp),
      ) {
        // The pill shows the number of nodes in this section, not counting their children.
        Text(
          items.size.toString(),
          style = TermioType.caption.copy(color = fgSecondary, fontWeight = FontWeight.Bold),
        )
      }
      Spacer(Modifier.weight(1f))
      Icon(
        Icons.Filled.ChevronRight,
        contentDescription = stringResource(if (expanded) R.string.board_collapse else R.string.board_expand),
        modifier = Modifier.size(18.dp).rotate(chevronRotation),
        tint = fgMuted,
      )
    }
    // The cards stay out of composition while the section is collapsed.
    AnimatedVisibility(visible = expanded) {
      Column(verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm)) {
        for (node in items) {
          // Only direct children whose statusEnum is WORKER_DONE are counted. For a node with
          // three children, one of them WORKER_DONE, childCount is 1.
          val doneChildren = node.children.count { it.statusEnum == TaskStatus.WORKER_DONE }
          // The card is highlighted while its id matches the deep-link focus id, which BoardScreen
          // clears after its delay.
          TaskCard(
            node,
            childCount = doneChildren,
            highlighted = node.task.id == focusedTaskId,
            onVerify = onVerify,
            onSubmit = onReopen,
            onOpen = onTap,
          )
        }
      }
    }
  }
}

/** Card listing the tasks whose worker is done and that wait on the user. */
@Composable
internal fun SpotlightSection(
  nodes: List<TaskNode>,
  onVerify: (String) -> Unit,
  onReopen: (String, String?, List<ByteArray>) -> Unit,
  onTap: (TaskItem) -> Unit,
  focusedTaskId: String? = null,
) {
  val fgPrimary = TermioTokens.fgPrimary()
  val fgMuted = TermioTokens.fgMuted()
  val fgSecondary = TermioTokens.fgSecondary()
  val bgElevated = TermioTokens.bgElevated()
  val accent = TermioTokens.accent()
  val statusOk = TermioTokens.statusOk()
  val hazeState = LocalHazeState.current
  // The border colour follows the same glass check as the surface below, so the border and fill
  // always come from the same mode.
  val hairline = if (isGlassChromeActive()) TermioGlass.hairline() else TermioTokens.borderSoft()
  val empty = nodes.isEmpty()
  // With glass chrome active, the card is drawn with a glass surface over bgElevated. Otherwise it
  // is drawn with a plain bgElevated background.
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(TermioRadius.md))
      .then(
        if (isGlassChromeActive()) Modifier.glassSurface(bgElevated)
        else Modifier.background(bgElevated)
      )
      .border(1.dp, hairline, RoundedCornerShape(TermioRadius.md))
      .padding(TermioSpacing.md)
      .testTagId("board-spotlight"),
  ) {
    // With no WORKER_DONE nodes, the card shows an all-caught-up message instead of an empty list.
    if (empty) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
          Icons.Filled.CheckCircle,
          contentDescription = null,
          modifier = Modifier.size(TermioIcon.md),
          tint = statusOk,
        )
        Spacer(Modifier.width(TermioSpacing.sm))
        Text(
          stringResource(R.string.board_spotlight_empty),
          style = TermioType.headingSm.copy(color = fgPrimary),
        )
      }
      Spacer(Modifier.height(TermioSpacing.xs))
      Text(
        stringResource(R.string.board_spotlight_caught_up),
        style = TermioType.caption.copy(color = fgMuted),
      )
    } else {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
          Icons.Filled.Inbox,
          contentDescription = null,
          modifier = Modifier.size(TermioIcon.md),
          tint = fgSecondary,
        )
        Spacer(Modifier.width(TermioSpacing.sm))
        Text(
          stringResource(R.string.board_spotlight_title),
          modifier = Modifier.weight(1f),
          style = TermioType.headingSm.copy(color = fgPrimary),
        )
        // The count pill is tinted with the accent colour at 18% alpha and shows how many tasks
        // wait on the user.
        Box(
          modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(accent.copy(alpha = 0.18f))
            .padding(horizontal = TermioSpacing.sm, vertical = 2.dp),
        ) {
          Text(
            nodes.size.toString(),
            style = TermioType.caption.copy(color = accent, fontWeight = FontWeight.Bold),
          )
        }
      }
      Spacer(Modifier.height(TermioSpacing.sm))
      Column(verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm)) {
        for (node in nodes) {
          val doneChildren = node.children.count { it.statusEnum == TaskStatus.WORKER_DONE }
          // Each card gets the same per-node WORKER_DONE child count and focus highlight as in
          // StatusSection, with arguments passed positionally and true as the second argument.
          TaskCard(node, true, doneChildren, node.task.id == focusedTaskId, onVerify, onReopen, onTap)
        }
      }
    }
  }
}

/** Row of filter segments: all tasks, tasks needing the user, tasks in progress. */
@Composable
internal fun SummaryStrip(
  total: Int,
  needsYou: Int,
  inProgress: Int,
  filter: BoardFilter,
  onSelect: (BoardFilter) -> Unit,
) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = TermioSpacing.screenGutter, vertical = TermioSpacing.xs),
    horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The all segment chooses its string by count. A total of 1 picks the singular string, while 0
    // or 2 pick the plural one. It is emphasized only while selected.
    FilterSegment(
      selected = filter == BoardFilter.ALL,
      emphasized = filter == BoardFilter.ALL,
      label = stringResource(
        if (total == 1) R.string.board_summary_task_one else R.string.board_summary_tasks,
        total,
      ),
      a11yLabel = stringResource(R.string.board_summary_all_a11y, total),
      testTag = "board-filter-all",
      onClick = { onSelect(BoardFilter.ALL) },
    )
    // The needs-you segment is always emphasized, whether or not it is selected, so the count of
    // tasks waiting on the user stays prominent.
    FilterSegment(
      selected = filter == BoardFilter.NEEDS_YOU,
      emphasized = true,
      label = stringResource(R.string.board_summary_need_you, needsYou),
      a11yLabel = stringResource(R.string.board_summary_need_you_a11y, needsYou),
      testTag = "board-filter-needs-you",
      onClick = { onSelect(BoardFilter.NEEDS_YOU) },
    )
    // The in-progress segment is emphasized only while its filter is active, like the all segment.
    FilterSegment(
      selected = filter == BoardFilter.IN_PROGRESS,
      emphasized = filter == BoardFilter.IN_PROGRESS,
      label = stringResource(R.string.board_summary_in_progress, inProgress),
      a11yLabel = stringResource(R.string.board_summary_in_progress_a11y, inProgress),
      testTag = "board-filter-in-progress",
      onClick = { onSelect(BoardFilter.IN_PROGRESS) },
    )
  }
}

/**
 * A pill-shaped segment. selected controls the background tint, while emphasized separately
 * controls the text colour and weight. Clipping comes before selectable so the press ripple stays
 * inside the pill. The explicit contentDescription gives screen readers the a11y label instead of
 * the short visible label.
 */
@Composable
private fun FilterSegment(
  selected: Boolean,
  emphasized: Boolean,
  label: String,
  a11yLabel: String,
  testTag: String,
  onClick: () -> Unit,
) {
  val accent = TermioTokens.accent()
  val fgSecondary = TermioTokens.fgSecondary()
  Box(
    modifier = Modifier
      .clip(RoundedCornerShape(50))
      .heightIn(min = TermioRow.standardMinHeight)
      .selectable(selected = selected, role = Role.Button, onClick = onClick)
      .background(if (selected) accent.copy(alpha = 0.18f) else Color.Transparent)
      .padding(horizontal = TermioSpacing.sm, vertical = 2.dp)
      .semantics { contentDescription = a11yLabel }
      .testTagId(testTag),
    contentAlignment = Alignment.Center,
  ) {
    Text(
      label,
      style = TermioType.caption.copy(
        color = if (emphasized) accent else fgSecondary,
        fontWeight = if (emphasized) FontWeight.Bold else FontWeight.Normal,
      ),
    )
  }
}

/** Shown under the in-progress filter when no task is in progress. */
@Composable
internal fun InProgressEmptyCard() {
  // A centered placeholder with an hourglass icon, a title and a subtitle. BoardScreen adds it
  // only when the in-progress filter is active and no node is in progress.
  val fgPrimary = TermioTokens.fgPrimary()
  val fgSecondary = TermioTokens.fgSecondary()
  val fgMuted = TermioTokens.fgMuted()
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .padding(vertical = TermioSpacing.lg)
      .testTagId("board-filter-in-progress-empty"),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Icon(
      Icons.Filled.HourglassEmpty,
      contentDescription = null,
      modifier = Modifier.size(TermioIcon.md),
      tint = fgMuted,
    )
    Spacer(Modifier.height(TermioSpacing.xs))
    Text(
      stringResource(R.string.board_filter_in_progress_empty_title),
      style = TermioType.headingSm.copy(color = fgPrimary),
    )
    Spacer(Modifier.height(TermioSpacing.xs))
    Text(
      stringResource(R.string.board_filter_in_progress_empty_subtitle),
      textAlign = TextAlign.Center,
      style = TermioType.caption.copy(color = fgSecondary),
    )
  }
}
