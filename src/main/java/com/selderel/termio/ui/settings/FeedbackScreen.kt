/*
 * Builds a feedback form where the user picks a type from a dropdown, writes text, attaches images
 * from the photo picker or the camera, and submits through the caller's suspend callback. All form
 * state lives in remembered Compose state inside FeedbackScreen. Picker and camera results are
 * read into byte arrays and merged into one image list capped at FEEDBACK_IMAGE_MAX_COUNT.
 * Submitting runs in the composition's coroutine scope and toggles a sending flag; success clears
 * the form and shows a thank-you alert whose dismissal calls onBack, while failure shows the error
 * text. FeedbackImageThumbnailRow draws the list as removable thumbnails followed by an add tile.
 */
package com.selderel.termio.ui.settings

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.ui.designsystem.GlassBackground
import com.selderel.termio.ui.designsystem.TermioAlert
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.image.rememberCameraCapture
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.max

/**
 * Upper bound on attached images, enforced by truncating every merge and by hiding both the add
 * tile and the camera entry once reached.
 */
const val FEEDBACK_IMAGE_MAX_COUNT = 4

@Composable
fun FeedbackScreen(
    onSubmit: (suspend (type: String, content: String, images: List<ByteArray>) -> Unit)?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Resolved labels, not indices, are what onSubmit receives as the type, so the submitted type
    // string is the localized text.
    val types = listOf(
        stringResource(R.string.feedback_type_bug),
        stringResource(R.string.feedback_type_feature),
        stringResource(R.string.feedback_type_other),
    )
    // These values are held with remember rather than rememberSaveable, so they survive
    // recomposition but not a configuration change.
    val typeIndex = remember { mutableIntStateOf(0) }
    val content = remember { mutableStateOf("") }
    val images = remember { mutableStateOf<List<ByteArray>>(emptyList()) }
    val sending = remember { mutableStateOf(false) }
    val showThanks = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val showTypeMenu = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Any of these disables submit: blank content (e.g. "   "), a send already in flight, or no
    // callback at all.
    val canSubmit = content.value.isNotBlank() && !sending.value && onSubmit != null

    // 按已选数量反算剩余可选（契约要求至少 2 张），合并后再截断到上限。
    val multiPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(
            maxItems = max(2, FEEDBACK_IMAGE_MAX_COUNT - images.value.size),
        )
    ) { uris ->
        if (uris.isNotEmpty()) {
            // Each URI is read fully into memory; a URI that throws or yields no stream is
            // dropped, so fewer arrays than picked URIs can come back.
            val bytes = uris.mapNotNull { uri ->
                runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
            }
            // Example: with 3 images already attached, maxItems is max(2, 1) = 2; picking 2 gives
            // 5, and take(4) drops the last one.
            images.value = (images.value + bytes).take(FEEDBACK_IMAGE_MAX_COUNT)
        }
    }
    // 拍照附加：读取拍摄结果并追加到图片列表。
    val launchCamera = rememberCameraCapture { uri ->
        val bytes = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
            ?: return@rememberCameraCapture
        // On a failed read the earlier return leaves the list unchanged; take still caps it even
        // though the camera entry is hidden at the limit.
        images.value = (images.value + bytes).take(FEEDBACK_IMAGE_MAX_COUNT)
    }
    // Theme colors are read once per composition and passed down as plain values.
    val accent = TermioTokens.accent()
    val borderSoft = TermioTokens.borderSoft()
    val fgPrimary = TermioTokens.fgPrimary()
    val fgSecondary = TermioTokens.fgSecondary()
    val fgMuted = TermioTokens.fgMuted()
    val statusErr = TermioTokens.statusErr()

    // 玻璃背景，内容叠在上方。
    GlassBackground {
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(TermioSpacing.md),
            verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    "←",
                    color = fgSecondary,
                    modifier = Modifier.clickable { onBack() },
                )
                Text(
                    stringResource(R.string.feedback_submit),
                    color = if (canSubmit) accent else fgMuted,
                    modifier = Modifier.clickable(enabled = canSubmit) {
                        // Copying the parameter into a local gives a non-null callback; the click
                        // is already disabled when it is null.
                        val submit = onSubmit ?: return@clickable
                        // Setting sending before launching makes canSubmit false on the next
                        // recomposition, so a second tap cannot start a duplicate send.
                        sending.value = true
                        error.value = null
                        scope.launch {
                            try {
                                // Type, text and images are read at call time, so whatever is on
                                // screen when the coroutine starts is what gets submitted.
                                submit(types[typeIndex.intValue], content.value, images.value)
                                // The form is cleared only after the callback returns normally; on
                                // failure the user's input stays for a retry.
                                content.value = ""
                                images.value = emptyList()
                                showThanks.value = true
                            } catch (e: CancellationException) {
                                // Cancellation, e.g. when the scope dies because the screen leaves
                                // composition, is rethrown instead of being shown as an error;
                                // finally still clears sending.
                                throw e
                            } catch (e: Exception) {
                                // Exceptions without a message fall back to the class name, so the
                                // error line is never empty.
                                error.value = e.message ?: e.javaClass.simpleName
                            } finally {
                                sending.value = false
                            }
                        }
                    },
                )
            }
            // 反馈类型下拉选择
            Box {
                // Shows the currently selected label; tapping it opens the menu anchored in the
                // same Box.
                Text(
                    types[typeIndex.intValue],
                    color = fgPrimary,
                    modifier = Modifier
                        .border(1.dp, borderSoft, RoundedCornerShape(8.dp))
                        .clickable { showTypeMenu.value = true }
                        .padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.sm),
                )
                DropdownMenu(
                    expanded = showTypeMenu.value,
                    onDismissRequest = { showTypeMenu.value = false },
                ) {
                    // Selection stores the position in types, which is why the label list must
                    // keep the same order between compositions.
                    types.forEachIndexed { index, label ->
                        DropdownMenuItem(
                            text = { Text(label) },
                            onClick = {
                                typeIndex.intValue = index
                                showTypeMenu.value = false
                            },
                        )
                    }
                }
            }
            // The decorationBox draws the hint only when the text is exactly empty; whitespace
            // hides the hint yet still leaves submit disabled.
            BasicTextField(
                value = content.value,
                onValueChange = { content.value = it },
                textStyle = TextStyle(color = fgPrimary),
                cursorBrush = SolidColor(accent),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 160.dp)
                    .border(1.dp, borderSoft, RoundedCornerShape(8.dp))
                    .padding(TermioSpacing.md),
                decorationBox = { inner ->
                    if (content.value.isEmpty()) {
                        Text(stringResource(R.string.feedback_content_hint), color = fgMuted)
                    }
                    inner()
                },
            )
            // Removal filters by position, so it drops exactly the tapped thumbnail even when two
            // entries hold identical bytes.
            FeedbackImageThumbnailRow(
                images = images.value,
                onRemove = { index -> images.value = images.value.filterIndexed { i, _ -> i != index } },
                onAdd = { multiPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                showAdd = images.value.size < FEEDBACK_IMAGE_MAX_COUNT,
                accent = accent,
                addTint = fgSecondary,
            )
            // The camera entry follows the same limit as the add tile, so no new capture can start
            // once the list is full.
            if (images.value.size < FEEDBACK_IMAGE_MAX_COUNT) {
                Text(
                    stringResource(R.string.feedback_camera_btn),
                    color = fgSecondary,
                    modifier = Modifier.clickable { launchCamera.launch() },
                )
            }
            // The error line stays visible until the next submit tap resets it to null.
            error.value?.let { Text(it, color = statusErr) }
        }
    }
    // The alert appears only after a successful send, and dismissing it also leaves the screen
    // through onBack.
    TermioAlert(
        title = stringResource(R.string.feedback_thanks_title),
        visible = showThanks.value,
        onDismiss = { showThanks.value = false; onBack() },
        message = stringResource(R.string.feedback_thanks_msg),
        confirmLabel = "Dismiss feedback confirmation",
    )
}

/**
 * 反馈截图缩略图横向列表：选图不多（≤ [FEEDBACK_IMAGE_MAX_COUNT]），用 [LazyRow] 展示，
 * 最新图贴在尾部，点删除角标可移除对应项；未达上限时尾部显示添加按钮。
 */
@Composable
internal fun FeedbackImageThumbnailRow(
    images: List<ByteArray>,
    onRemove: (Int) -> Unit,
    onAdd: () -> Unit,
    showAdd: Boolean,
    accent: Color,
    addTint: Color,
    modifier: Modifier = Modifier,
) {
    val primary = TermioTokens.fgPrimary()
    val fgInverse = TermioTokens.fgInverse()
    val bgTertiary = TermioTokens.bgSunken()
    LazyRow(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
    ) {
        // Items are keyed by position, so after a removal later thumbnails shift down one index
        // and their remove callbacks follow.
        items(images.size) { idx ->
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(TermioTokens.RadiusTag))
                    .border(
                        TermioTokens.HairlineWidth,
                        accent,
                        RoundedCornerShape(TermioTokens.RadiusTag),
                    ),
            ) {
                val data = images[idx]
                // Keyed on the array reference, so decoding happens again only when a different
                // array lands at this slot; bytes that cannot be decoded give null.
                val bitmap = remember(data) { BitmapFactory.decodeByteArray(data, 0, data.size)?.asImageBitmap() }
                // An undecodable image leaves an empty bordered tile that still carries the remove
                // badge.
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap,
                        contentDescription = "image_${idx + 1}",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
                // Remove badge sits in the top-end corner over the image and reports this item's
                // index to onRemove.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(2.dp)
                        .size(16.dp)
                        .clip(CircleShape)
                        .background(primary)
                        .clickable { onRemove(idx) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        stringResource(R.string.feedback_image_remove_glyph),
                        fontSize = TermioTokens.FontSizeXs,
                        color = fgInverse,
                    )
                }
            }
        }
        // The add tile is appended after every thumbnail, so new images appear just before it.
        if (showAdd) {
            item {
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(RoundedCornerShape(TermioTokens.RadiusTag))
                        .background(bgTertiary)
                        .border(
                            TermioTokens.HairlineWidth,
                            accent,
                            RoundedCornerShape(TermioTokens.RadiusTag),
                        )
                        .clickable { onAdd() },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        stringResource(R.string.feedback_image_add_btn),
                        fontSize = TermioTokens.FontSizeMd,
                        color = addTint,
                    )
                }
            }
        }
    }
}
