/*
 * Renders the editor for sending a task back, keeping all of its input in MutableState objects
 * supplied by the caller, so the note, the attached images and the reopening flag can be read or
 * reset from outside. Typing writes straight into note, and removing an attachment replaces
 * reopenImages with a filtered copy. Adding an attachment launches the caller's photo picker, and
 * the camera action can be offered as well. Send back hands the cleaned note and the current
 * images to onReopen, while Cancel resets all three states.
 */
package com.selderel.termio.ui.board

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.ui.designsystem.TermioIcon
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.image.CameraCaptureAction
import com.selderel.termio.ui.testTagId

/**
 * The reopen editor section: a prompt, the reopen-note field, the
 * reopen-attachment row with an optional camera button, and the
 * send-back/cancel buttons.
 */
internal class TaskDetailReopenSection(
    private val fgPrimary: Color,
    private val fgMuted: Color,
    private val err: Color,
    private val bgSunken: Color,
    private val accent: Color,
    private val fgSecondary: Color,
    private val note: MutableState<String>,
    private val imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val reopenImages: MutableState<List<ByteArray>>,
    private val onReopen: (note: String?, images: List<ByteArray>) -> Unit,
    private val reopening: MutableState<Boolean>,
    private val camera: CameraCaptureAction,
) {
    /**
     * Reads note.value and reopenImages.value during composition, so any write to those states,
     * from here or from the caller, recomposes this section.
     */
    @Composable
    fun Content() {
        Column(
            verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
            horizontalAlignment = Alignment.Start,
        ) {
            // The bug icon has no content description and is decorative, so accessibility services
            // get the meaning from the prompt text beside it.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Filled.BugReport,
                    contentDescription = null,
                    modifier = Modifier.size(TermioIcon.sm),
                    tint = err,
                )
                Spacer(Modifier.width(TermioSpacing.xs))
                Text(
                    stringResource(R.string.task_reopen_prompt),
                    style = TermioType.caption.copy(
                        color = err,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
            }
            // A controlled field: it shows note.value, and each keystroke is stored unchanged, so
            // trimming happens only when the note is sent. The transparent indicators and a sunken
            // background in both focus states make the field a flat box at least 48dp tall.
            TextField(
                value = note.value,
                onValueChange = { note.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTagId("task-detail-reopen-note"),
                textStyle = TermioType.bodySm.copy(color = fgPrimary),
                placeholder = {
                    Text(
                        stringResource(R.string.task_reopen_hint),
                        style = TermioType.bodySm.copy(color = fgMuted),
                    )
                },
                shape = RoundedCornerShape(TermioRadius.sm),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = bgSunken,
                    unfocusedContainerColor = bgSunken,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    cursorColor = accent,
                ),
            )
            // onRemove builds a new list without index i and assigns it, so the state registers
            // the change. For example, removing index 1 from [a, b, c] leaves [a, c]. onAddMore
            // asks the picker for images only.
            ReopenAttachRow(
                images = reopenImages.value,
                onRemove = { i -> reopenImages.value = reopenImages.value.filterIndexed { index, _ -> index != i } },
                onAddMore = { imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
            )
            // The camera shortcut is only offered while fewer than four images are attached.
            if (camera.available && reopenImages.value.size < 4) {
                // The size check is re-evaluated on each recomposition. This link shows while
                // three images are attached and disappears as soon as a fourth is added.
                Text(
                    stringResource(R.string.camera_take_photo),
                    style = TermioType.bodySm.copy(color = accent),
                    modifier = Modifier
                        .clickable(onClick = { camera.launch() })
                        .testTagId("reopen-camera"),
                )
            }
            // Each button takes weight 1f, so the two split the row's width equally.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // Blank notes become null: "   " is sent as null, and " crash on save " as "crash
                // on save". The images are passed as they stand. This click does not clear the
                // note or images and does not reset reopening.
                detailButton(
                    label = "Send back",
                    icon = Icons.Filled.Replay,
                    fg = err,
                    false,
                    onClick = {
                        onReopen(note.value.trim().ifBlank { null }, reopenImages.value)
                    },
                    modifier = Modifier
                        .weight(1f)
                        .testTagId("task-detail-reopen-confirm"),
                )
                // Clearing the note and images together with the reopening flag means the next
                // time the section is used it starts empty, with no leftover text or attachments.
                detailButton(
                    label = "Cancel",
                    icon = null,
                    fg = fgSecondary,
                    false,
                    onClick = {
                        reopening.value = false
                        note.value = ""
                        reopenImages.value = emptyList()
                    },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}
