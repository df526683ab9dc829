/*
 * Renders the body of a feedback form: a text field bound to the caller's message state, then
 * either an attach-photo row or a thumbnail row for the chosen images, then an optional camera
 * link. All state is hoisted, so the composable reads and writes the caller's MutableState
 * holders, and any change made here or by the caller recomposes it. This composable never appends
 * to selectedImages itself; it only launches the picker or the camera action, and it removes
 * images by index. The thumbnail add control and the camera link are both hidden once four images
 * are held.
 */
package com.selderel.termio.ui.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.selderel.termio.R
import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.image.CameraCaptureAction

// ═══════════════════════════════════ Body content ═══════════════════════

@Composable
private fun FeedbackScreenContent(
    message: MutableState<String>,
    selectedImages: MutableState<List<ByteArray>>,
    camera: CameraCaptureAction,
    imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    fgPrimary: Color,
    fgSecondary: Color,
    borderSoft: Color,
    accent: Color,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Each edit replaces message.value with the full new text; because the field displays
        // message.value, typed text appears only because this lambda writes it back.
        BasicTextField(
            value = message.value,
            onValueChange = { message.value = it },
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 120.dp)
                    .padding(TermioSpacing.md)
                    .testTagId("feedback-input"),
            textStyle = TermioType.body.copy(color = fgPrimary),
            cursorBrush = SolidColor(accent),
        )
        Divider(color = borderSoft)
        // An empty list shows the single attach row; with one or more images the thumbnail row
        // replaces it, and adding more goes through its onAdd callback instead.
        if (selectedImages.value.isEmpty()) {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clickable {
                            // ImageOnly limits the system photo picker to images; the launcher
                            // yields a list of Uris, and its result handler decides what reaches
                            // selectedImages.
                            imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        }.padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.sm)
                        .testTagId("feedback-photo-picker"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
            ) {
                // The null contentDescription leaves the icon unlabelled for accessibility, since
                // the text beside it carries the meaning.
                Icon(
                    imageVector = Icons.Filled.Photo,
                    contentDescription = null,
                    tint = fgSecondary,
                    modifier = Modifier.size(18.dp),
                )
                // weight(1f) gives the label all the row width left after the 18dp icon and the
                // spacing.
                Text(
                    stringResource(R.string.feedback_attach),
                    style = TermioType.bodySm.copy(color = fgSecondary),
                    modifier = Modifier.weight(1f),
                )
            }
        } else {
            // onRemove assigns a new filtered list rather than mutating, which is what triggers
            // recomposition; for example, removing index 1 from [a, b, c] gives [a, c]. Here
            // showAdd is true for one to three images and false at four.
            FeedbackImageThumbnailRow(
                images = selectedImages.value,
                onRemove = { index ->
                    selectedImages.value = selectedImages.value.filterIndexed { i, _ -> i != index }
                },
                onAdd = {
                    imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
                showAdd = selectedImages.value.size < 4,
                accent = borderSoft,
                addTint = fgSecondary,
                modifier = Modifier.testTagId("feedback-image-thumbnails"),
            )
        }
        // This uses the same cap of four as showAdd, so the camera link disappears at four images,
        // and it is never shown when camera.available is false.
        if (camera.available && selectedImages.value.size < 4) {
            Text(
                stringResource(R.string.camera_take_photo),
                style = TermioType.bodySm.copy(color = accent),
                modifier =
                    Modifier
                        .clickable { camera.launch() }
                        .padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.sm)
                        .testTagId("feedback-camera"),
            )
        }
    }
}
