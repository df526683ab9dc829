/*
 * Renders the detail view for one board task: a header with Back and a status line, an optional
 * link to the live worker pane, the task text, a timeline of earlier completion claims, a review
 * composer with photo attachments, and a delete action behind a confirmation dialog. The screen
 * never changes the task itself. Every change leaves through onVerify, onReopen, onDelete or
 * onOpenPane. It keeps only UI state: the draft comment, up to four photo byte arrays, the
 * collapsed/expanded flag, the delete-confirm flag, and the timeline result keyed on task.id,
 * where null means still loading. labeledBlock, metaRow and detailButton supply the repeated card,
 * status row and button layouts, and stripDonePrefix cleans agent results before they are listed.
 */
package com.selderel.termio.ui.board

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.model.TaskItem
import com.selderel.termio.model.TaskStatus
import com.selderel.termio.store.TaskTimelineLoad
import com.selderel.termio.ui.designsystem.GlassBackground
import com.selderel.termio.ui.designsystem.TermioAlert
import com.selderel.termio.ui.designsystem.TermioButton
import com.selderel.termio.ui.designsystem.TermioButtonRole
import com.selderel.termio.ui.designsystem.TermioGlass
import com.selderel.termio.ui.designsystem.TermioIcon
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.designsystem.glassSurface
import com.selderel.termio.ui.designsystem.isGlassChromeActive
import com.selderel.termio.ui.image.rememberCameraCapture
import java.util.Locale

/**
 * The default loadTimeline returns at once with a load built from an empty list, so without a real
 * loader the spinner shows only until the first effect runs.
 */
@Composable
fun TaskDetailScreen(
    task: TaskItem,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    onVerify: () -> Unit,
    // Review/re-do: the reviewer's comment plus the attached review photos as raw bytes.
    onReopen: (comment: String, attachments: List<ByteArray>) -> Unit,
    onOpenPane: (String) -> Unit,
    onDelete: () -> Unit,
    loadTimeline: suspend (String) -> TaskTimelineLoad = { TaskTimelineLoad(emptyList()) },
) {
    // Resolve the palette here (composable scope) and pass it down.
    val fgPrimary = TermioTokens.fgPrimary()
    val fgSecondary = TermioTokens.fgSecondary()
    val fgMuted = TermioTokens.fgMuted()
    val bgSunken = TermioTokens.bgSunken()
    val accent = TermioTokens.accent()
    val accentStrong = TermioTokens.accentStrong()
    val statusOk = TermioTokens.statusOk()
    val statusErr = TermioTokens.statusErr()

    // This when is used as a value over statusEnum with no else branch, so adding a TaskStatus
    // constant stops compilation here and in statusColor until both get a branch.
    val statusLabel = when (task.statusEnum) {
        TaskStatus.NEW -> "New"
        TaskStatus.IN_PROGRESS -> "In Progress"
        TaskStatus.WORKER_DONE -> "Worker Done"
        TaskStatus.VERIFIED -> "Verified"
        TaskStatus.NEEDS_FIX -> "Needs Fix"
        TaskStatus.ORPHANED -> "Stalled"
    }
    // IN_PROGRESS and WORKER_DONE share the accent color, and NEEDS_FIX and ORPHANED share the
    // error color. metaRow below gets this one color for both its icon and its text.
    val statusColor = when (task.statusEnum) {
        TaskStatus.NEW -> fgMuted
        TaskStatus.IN_PROGRESS, TaskStatus.WORKER_DONE -> accent
        TaskStatus.VERIFIED -> statusOk
        TaskStatus.NEEDS_FIX, TaskStatus.ORPHANED -> statusErr
    }
    // Previous attempts start collapsed.
    var showDetails by remember { mutableStateOf(false) }

    // Review/re-do composer text.
    val draftText = remember { mutableStateOf("") }
    // Photo attachments for the review message: default empty, filled only by
    // an explicit pick or capture. The system photo picker hands back
    // content:// URIs which are read to bytes here; the list is capped at 4.
    val attachments = remember { mutableStateOf<List<ByteArray>>(emptyList()) }
    // Captured here so the picker and camera result callbacks can reach contentResolver after
    // composition.
    val context = LocalContext.current
    // The picker needs room for at least 2 items; anything past the cap is
    // trimmed when the picks are appended.
    val photoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(
            maxItems = maxOf(2, 4 - attachments.value.size),
        ),
    ) { uris ->
        if (uris.isNotEmpty()) {
            // Each URI is read fully into memory. A URI whose stream is null or whose read throws
            // is dropped by mapNotNull and runCatching, so one bad pick does not lose the others.
            // For example, three picks with one unreadable add two arrays.
            val picked = uris.mapNotNull { uri ->
                runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }
                    .getOrNull()
            }
            // Existing items come first and take(4) keeps the front of the list. For example, 3
            // attached plus 2 picked gives 5, trimmed to 4, so the last new pick is the one
            // discarded.
            attachments.value = (attachments.value + picked).take(4)
        }
    }
    // "Take photo" appends to the same attachments as the picker. A declined or
    // failed capture appends nothing.
    val cameraCapture = rememberCameraCapture { uri ->
        val bytes = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }
            .getOrNull()
        // The same cap as the picker: when four photos are already attached, the new bytes land at
        // index 4 and take(4) drops them.
        if (bytes != null) attachments.value = (attachments.value + bytes).take(4)
    }
    // Delete-task confirm (red-palette destructive via TermioAlert).
    val showDeleteConfirm = remember { mutableStateOf(false) }

    // Keyed on task.id, so opening another task resets the value to null and the spinner shows
    // again until its own load finishes.
    val timeline = remember(task.id) { mutableStateOf<TaskTimelineLoad?>(null) }
    // LaunchedEffect restarts when task.id changes and cancels the earlier coroutine, so a slow
    // load for a previous task cannot overwrite the current one.
    LaunchedEffect(task.id) {
        timeline.value = loadTimeline(task.id)
    }

    GlassBackground {
        // The caller's modifier is applied to this scrolling column, not to GlassBackground, and
        // the whole page scrolls as one.
        Column(
            modifier = modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(TermioSpacing.md),
            verticalArrangement = Arrangement.spacedBy(TermioSpacing.md),
        ) {
            // ── Header ──
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
            ) {
                // Passing true selects the GHOST button role in detailButton.
                detailButton("Back", Icons.AutoMirrored.Filled.ArrowBack, fgPrimary, true, onClick = onBack)
                // weight(1f) gives the title the width left after the Back button, so a long title
                // cannot squeeze the button.
                Text(
                    text = task.title.ifBlank { "(untitled task)" },
                    style = TermioType.bodySm.copy(fontWeight = FontWeight.Bold),
                    color = fgPrimary,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
            }
            // Only the status is shown here, in its status color.
            metaRow(statusLabel, statusColor, statusColor)

            // ── Live worker pane link ──
            task.workingPane?.let { paneId ->
                detailButton("View Live", null, accentStrong, false, Modifier.fillMaxWidth()) {
                    // This button is rendered only when workingPane is non-null, and the pane id
                    // is forwarded unchanged.
                    onOpenPane(paneId)
                }
            }

            // The block shows task.title and tests it with isEmpty. A whitespace-only title is
            // therefore printed as is here, while the header and the dialog treat it as blank.
            labeledBlock("Task", bgSunken) {
                val description = task.title
                if (description.isEmpty()) {
                    Text(
                        text = "No description",
                        style = TermioType.bodySm,
                        color = fgMuted,
                    )
                } else {
                    Text(
                        text = description,
                        style = TermioType.bodySm,
                        color = fgPrimary,
                    )
                }
            }

            labeledBlock("Timeline", bgSunken) {
                val load = timeline.value
                // There are three states: null while loading, a load with no entries, or entries
                // to filter into attempts.
                when {
                    load == null -> {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                strokeWidth = 2.dp,
                                color = accent,
                            )
                            Spacer(Modifier.width(TermioSpacing.sm))
                            Text("Loading...", style = TermioType.caption, color = fgMuted)
                        }
                    }
                    load.entries.isEmpty() -> {
                        Text(
                            text = "No progress entries recorded",
                            style = TermioType.bodySm,
                            color = fgMuted,
                        )
                    }
                    else -> {
                        // Only entries with role "agent", claimsCompletion equal to true and a
                        // non-empty body count as attempts. Every other entry, whatever its role,
                        // is left out of this block.
                        val agentFinals = load.entries.filter {
                            it.role == "agent" && it.claimsCompletion == true && it.body.isNotEmpty()
                        }
                        // stripDonePrefix can leave nothing: a body of "done:" becomes "" and is
                        // filtered out. The count can therefore be lower than agentFinals.size,
                        // while "  ✓ done: fixed  " becomes "fixed".
                        val attempts = agentFinals.map { stripDonePrefix(it.body) }.filter { it.isNotEmpty() }
                        Column(verticalArrangement = Arrangement.spacedBy(TermioSpacing.xs)) {
                            // The count is shown even while the list is collapsed. The arrow icon
                            // reflects showDetails, and clicking flips it.
                            detailButton(
                                "Previous Attempts (${attempts.size})",
                                if (showDetails) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                                fgSecondary,
                                true,
                            ) { showDetails = !showDetails }
                            if (showDetails) {
                                // Attempts keep the loader's entry order. The last one is labelled
                                // "Latest Result" and earlier ones are numbered from 1, so three
                                // attempts read "Attempt 1", "Attempt 2", "Latest Result".
                                attempts.forEachIndexed { index, attempt ->
                                    Text(
                                        text = if (index == attempts.lastIndex) "Latest Result" else "Attempt ${index + 1}",
                                        style = TermioType.caption,
                                        color = fgMuted,
                                    )
                                    Text(
                                        text = attempt,
                                        style = TermioType.bodySm,
                                        color = fgPrimary,
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // ── Review & comment ──
            labeledBlock("Review", bgSunken) {
                Column(verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm)) {
                    // A controlled field: every keystroke goes into draftText, and the field shows
                    // that state back.
                    OutlinedTextField(
                        value = draftText.value,
                        onValueChange = { draftText.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TermioType.bodySm.copy(color = fgPrimary),
                        placeholder = { Text("What needs fixing?", style = TermioType.bodySm, color = fgMuted) },
                    )
                    // Only the count of photos is shown, with no previews. The line disappears
                    // once the list is empty again.
                    if (attachments.value.isNotEmpty()) {
                        Text(
                            text = "${attachments.value.size} photo(s) attached",
                            style = TermioType.caption,
                            color = fgSecondary,
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm)) {
                        detailButton("Add photos", Icons.Filled.PhotoLibrary, fgSecondary, false, Modifier.weight(1f)) {
                            // Only images are requested. The maximum selectable count was fixed
                            // when the launcher was created above, and any surplus is trimmed in
                            // the result callback.
                            photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        }
                        detailButton("Take photo", Icons.Filled.PhotoCamera, fgSecondary, false, Modifier.weight(1f)) {
                            // The result arrives in the rememberCameraCapture callback above,
                            // which shares the attachments list and its cap of four.
                            cameraCapture.launch()
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm)) {
                        // Verify calls onVerify directly and leaves the draft text and attachments
                        // untouched.
                        detailButton("Verify", Icons.Filled.Done, statusOk, false, Modifier.weight(1f), onVerify)
                        detailButton("Re-do", Icons.Filled.Refresh, statusErr, false, Modifier.weight(1f)) {
                            // The comment is trimmed and may be empty; it is sent anyway, together
                            // with the current list. Both values are read before the clearing
                            // steps below, so the callback gets the draft as the user saw it.
                            onReopen(draftText.value.trim(), attachments.value)
                            draftText.value = ""
                            attachments.value = emptyList()
                        }
                    }
                }
            }

            // This only raises the confirmation flag. Deletion happens only through the dialog's
            // onConfirm.
            detailButton("Delete task", Icons.Filled.Delete, statusErr, true, Modifier.fillMaxWidth()) {
                showDeleteConfirm.value = true
            }
        }
    }

    // ── Delete confirm (red, simplified) ──
    if (showDeleteConfirm.value) {
        // Labels fall back to "(untitled task)" for blank titles. The message names sub-items only
        // when rollup exists and total is above 0: a total of 3 yields "... and its 3 sub-item(s)
        // ...", while a null rollup or a total of 0 uses the board wording. Dismiss only clears
        // the flag, and confirm hands straight to onDelete.
        TermioAlert(
            visible = true,
            title = "${stringResource(R.string.crew_delete)} ${
                task.title.takeIf { it.isNotBlank() } ?: "(untitled task)"
            }",
            message = task.rollup?.takeIf { it.total > 0 }
                ?.let { rollup ->
                    "This removes “${task.title.ifBlank { "(untitled task)" }}” and its ${rollup.total} sub-item(s). This can't be undone."
                }
                ?: "This removes “${task.title.ifBlank { "(untitled task)" }}” from the board. This can't be undone.",
            confirmLabel = "${stringResource(R.string.crew_delete)} ${
                task.title.takeIf { it.isNotBlank() } ?: "(untitled task)"
            }",
            destructive = true,
            dismissLabel = "Keep ${task.title.takeIf { it.isNotBlank() } ?: "(untitled task)"}",
            cancelIsInitialFocus = true,
            confirmTestTag = "task-detail-delete-confirm",
            onConfirm = onDelete,
            onDismiss = { showDeleteConfirm.value = false },
        )
    }
}

// Drops a leading "✓ done:" / "done:" marker from a worker's final result.
internal fun stripDonePrefix(result: String): String =
    result.trim().removePrefix("\u2713 done:").trim().removePrefix("done:").trim()

/**
 * A captioned card used by the Task, Timeline and Review sections. The content lambda is drawn
 * inside the padded, bordered box.
 */
@Composable
private fun labeledBlock(label: String, background: Color, content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(TermioRadius.sm)
    // Glass chrome uses the glass hairline, otherwise the soft border token. The same check picks
    // the fill below, so the border and the surface stay in one style.
    val hairline = if (isGlassChromeActive()) TermioGlass.hairline() else TermioTokens.borderSoft()
    Column(verticalArrangement = Arrangement.spacedBy(TermioSpacing.xs)) {
        // Locale.ROOT makes the upper-casing independent of the device language, so a Turkish
        // locale does not turn an "i" in a label into a dotted capital.
        Text(
            text = label.uppercase(Locale.ROOT),
            style = TermioType.caption.copy(color = TermioTokens.fgSecondary(), fontWeight = FontWeight.Bold),
        )
        // Modifier order matters: clip comes before the fill so the fill follows the rounded
        // shape, the border is drawn over that edge, and padding comes last so only the content is
        // inset.
        Box(
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .then(
                    if (isGlassChromeActive()) Modifier.glassSurface(background)
                    else Modifier.background(background)
                )
                .border(1.dp, hairline, shape)
                .padding(TermioSpacing.sm),
        ) {
            content()
        }
    }
}

/**
 * The Schedule icon is always used; only its tint and the text color vary with the status passed
 * in.
 */
@Composable
private fun metaRow(text: String, iconTint: Color, textColor: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            Icons.Filled.Schedule,
            contentDescription = null,
            modifier = Modifier.size(TermioIcon.sm),
            tint = iconTint,
        )
        Spacer(Modifier.width(TermioSpacing.xs))
        Text(text, style = TermioType.caption.copy(color = textColor))
    }
}

/**
 * A shared button layout: ghost chooses between the GHOST and SECONDARY roles, and fg tints both
 * the icon and the label.
 */
@Composable
internal fun detailButton(
    label: String,
    icon: ImageVector?,
    fg: Color,
    ghost: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    TermioButton(
        if (ghost) TermioButtonRole.GHOST else TermioButtonRole.SECONDARY,
        onClick = onClick,
        modifier = modifier,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(TermioSpacing.xs),
        ) {
            // With a null icon only the label is drawn, as for "View Live".
            if (icon != null) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(TermioIcon.md), tint = fg)
            }
            // The label is kept to one line and ends in an ellipsis, so long labels such as the
            // attempts count do not change the button height.
            Text(
                label,
                style = TermioType.bodySm.copy(color = fg, fontWeight = FontWeight.Bold),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
