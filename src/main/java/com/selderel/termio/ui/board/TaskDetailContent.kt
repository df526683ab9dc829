/*
 * Renders the detail screen for one task: a fixed header row with a back button and title, then a
 * vertically scrolling column of summary, status chips, optional result, reopen-note and thread
 * blocks, timestamps and action buttons. It holds no state of its own; reopen mode, the draft
 * note, draft images and delete confirmation all come from the caller together with setter
 * callbacks, so each button here only reports an intent and the screen changes when the caller
 * passes new values. Which actions appear depends on the task status, while the delete button is
 * always present.
 */
package com.selderel.termio.ui.board

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selderel.termio.R
import com.selderel.termio.model.TaskItem
import com.selderel.termio.model.TaskStatus
import com.selderel.termio.store.TaskTimelineLoad
import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.designsystem.KeyboardAwareFocusBlock
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.image.CameraCaptureAction
import com.selderel.termio.ui.inbox.absoluteLocalTime

/**
 * imePadding on the outer column shrinks the whole screen when the keyboard opens. Because the
 * header row sits outside the scrolling column, it stays pinned while the body scrolls.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TaskDetailContent(
    modifier: Modifier,
    onBack: () -> Unit,
    fgPrimary: Color,
    task: TaskItem,
    bgSunken: Color,
    accent: Color,
    accentStrong: Color,
    statusLabel: String,
    statusColor: Color,
    ok: Color,
    err: Color,
    fgSecondary: Color,
    fgMuted: Color,
    timelineLoad: TaskTimelineLoad?,
    reopening: Boolean,
    note: String,
    reopenImages: List<ByteArray>,
    onReopen: (String, List<ByteArray>) -> Unit,
    onVerify: () -> Unit,
    onReopening: (Boolean) -> Unit,
    onNote: (String) -> Unit,
    onImages: (List<ByteArray>) -> Unit,
    imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    cameraAction: CameraCaptureAction?,
    onOpenPane: (String) -> Unit,
    onConfirmingDelete: (Boolean) -> Unit,
) = Column(
    modifier.fillMaxSize().imePadding(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
) {
    Row(
        Modifier.fillMaxWidth().padding(start = TermioSpacing.xs, top = TermioSpacing.sm, end = TermioSpacing.md, bottom = TermioSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        IconButton(onBack, modifier = Modifier.testTagId("task-detail-back")) {
            BackIcon(tint = fgPrimary)
        }
        Text(
            stringResource(R.string.crew_task),
            style = TermioType.headingMd.copy(color = fgPrimary, fontWeight = FontWeight.Bold),
        )
    }
    // The large bottom padding leaves space under the final delete button, so it can be scrolled
    // clear of the screen edge.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = TermioSpacing.lg)
            .padding(top = TermioSpacing.sm, bottom = TermioSpacing.xxl),
        verticalArrangement = Arrangement.spacedBy(TermioSpacing.lg),
        horizontalAlignment = Alignment.Start,
    ) {
        // SelectionContainer lets the user select and copy the summary text.
        SelectionContainer { TaskSummary(task, fgPrimary) }
        // The chips wrap onto further lines when they do not fit, with the same small gap
        // horizontally and vertically.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm), verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm)) {
            TaskStatusChips(task, accentStrong, statusLabel, statusColor, accent)
        }
        // isNullOrBlank hides the block for a null result and also for a result made only of
        // whitespace.
        if (!task.result.isNullOrBlank()) {
            labeledBlock("Result", bgSunken) { ResultText(ok, task, fgSecondary) }
        }
        // Either part alone is enough to show the block, so a reopen that left only images and no
        // note text still shows it.
        if (!task.note.isNullOrBlank() || task.images.isNotEmpty()) {
            labeledBlock(label = "Reopen note", bg = bgSunken) { ReopenNote(task, err) }
        }
        Column(verticalArrangement = Arrangement.spacedBy(TermioSpacing.xs), horizontalAlignment = Alignment.Start) {
            // absoluteLocalTime returns a nullable value, and when it is null the row is simply
            // left out.
            absoluteLocalTime(task.createdAt)?.let { metaRow("Created $it", fgMuted, fgSecondary) }
            absoluteLocalTime(task.updatedAt)?.let { metaRow("Updated $it", fgMuted, fgSecondary) }
        }
        // The failure check runs first, so a failed children fetch shows the error even when
        // entries exist. A null timelineLoad matches neither branch, because null == true is false
        // and the entries check on null skips the else branch.
        if (timelineLoad?.childrenFetchFailed == true) {
            labeledBlock(label = "Thread", bg = bgSunken) { ThreadFetchError(err, timelineLoad) }
        } else if (!timelineLoad?.entries.isNullOrEmpty()) {
            labeledBlock("Thread", bgSunken) { ThreadEntries(timelineLoad) }
        }
        // Verify and reopen are offered only for WORKER_DONE tasks.
        if (task.statusEnum == TaskStatus.WORKER_DONE) {
            // Reopen does not submit anything; it only asks the caller to set reopening to true.
            // That swaps these two equal-width buttons for the form below.
            if (!reopening) {
                Row(
                    Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm), verticalAlignment = Alignment.Top,
                ) {
                    detailButton(
                        label = "Verify",
                        icon = Icons.Filled.CheckCircle,
                        color = ok,
                        modifier = Modifier.weight(1f).testTagId("task-detail-verify"),
                    ) { onVerify() }
                    detailButton(
                        label = "Reopen",
                        icon = Icons.Filled.BugReport,
                        color = err,
                        modifier = Modifier.weight(1f).testTagId("task-detail-reopen"),
                    ) { onReopening(true) }
                }
            } else {
                // The form receives the caller's current draft note and images along with their
                // setters. onReopen is passed through unchanged, so submission and cancellation
                // happen inside ReopenForm.
                KeyboardAwareFocusBlock {
                    ReopenForm(
                        fgPrimary,
                        bgSunken,
                        accent,
                        imagePicker,
                        cameraAction,
                        err,
                        note,
                        fgMuted,
                        reopenImages,
                        onReopen,
                        fgSecondary,
                        onReopening,
                        onNote,
                        onImages,
                    )
                }
            }
        }
        // The terminal button needs both conditions: an IN_PROGRESS task with an empty or null
        // workingPane shows nothing.
        if (task.statusEnum == TaskStatus.IN_PROGRESS && !task.workingPane.isNullOrEmpty()) {
            detailButton(
                label = "Open agent terminal",
                icon = Icons.Filled.PlayArrow,
                color = accent,
                modifier = Modifier.fillMaxWidth().testTagId("task-detail-open-pane"),
            ) { onOpenPane(task.workingPane) }
        }
        // This spacer adds to the column's regular lg spacing, setting the destructive button
        // further apart.
        Spacer(Modifier.height(TermioSpacing.sm))
        // Tapping only sets the confirmation flag to true; the task is not deleted from this
        // composable.
        detailButton(
            label = "Delete task",
            icon = Icons.Filled.Delete,
            color = err,
            filled = true,
            modifier = Modifier.fillMaxWidth().testTagId("task-detail-delete"),
        ) { onConfirmingDelete(true) }
    }
}
