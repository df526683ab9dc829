/*
 * Renders the composer dock: a slash-command menu, previews for photos and one pending file, a
 * control-key accessory bar, and a text field with a send button. The composable holds no draft of
 * its own. Text, photo bytes and the pending file come in as parameters, and every change goes
 * back out through callbacks. Picked or captured photos go through appendPhotoUris, and a picked
 * document is read off the main thread into a PendingFileAttachment. The send button calls doSend,
 * a long press calls recallLastInput, and a menu row calls runCommand. Each picker launch is
 * preceded by MediaPickExcursion.begin, and the matching end runs in the result callback or on a
 * failed launch.
 */
package com.selderel.termio.ui.composer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selderel.termio.R
import com.selderel.termio.generated.AgentCommandCatalog
import com.selderel.termio.generated.AgentSlashAction
import com.selderel.termio.generated.AgentSlashCommand
import com.selderel.termio.model.CrewAgentKind
import com.selderel.termio.store.PendingFileAttachment
import com.selderel.termio.telemetry.FileSendTelemetry
import com.selderel.termio.ui.designsystem.PressScaleIndication
import com.selderel.termio.ui.designsystem.TermioIcon
import com.selderel.termio.ui.designsystem.TermioListDivider
import com.selderel.termio.ui.designsystem.TermioHapticsScope
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.designsystem.glassSurface
import com.selderel.termio.ui.designsystem.rememberTermioHaptics
import com.selderel.termio.ui.image.ImageIngest
import com.selderel.termio.ui.image.MediaPickExcursion
import com.selderel.termio.ui.image.rememberCameraCapture
import com.selderel.termio.ui.testTagId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Photos are always offered and files only when the flag is set. False gives just PHOTOS, and true
 * gives PHOTOS and FILES.
 */
fun composerAttachmentSources(allowFileAttachments: Boolean): Set<ComposerAttachmentSource> =
    buildSet {
        add(ComposerAttachmentSource.PHOTOS)
        if (allowFileAttachments) add(ComposerAttachmentSource.FILES)
    }

/**
 * The predefined slash commands that match what's been typed.
 */
fun matchingSlashCommands(text: String, agentKind: CrewAgentKind): List<AgentSlashCommand> =
    AgentCommandCatalog.matching(text, agentKind)

/**
 * Stateless composer: the caller owns text, attachments and the pending file, and must feed each
 * callback's value back in for the UI to change.
 */
@Composable
fun ComposerView(
    text: String,
    onTextChange: (String) -> Unit,
    attachments: List<ByteArray>,
    onAttachmentsChange: (List<ByteArray>) -> Unit,
    /**
     * When supplied, picked photos are handed here instead of being added to
     * [attachments]. When null, photos are appended to [attachments].
     */
    onPhotosPicked: ((List<ByteArray>) -> Unit)? = null,
    isSending: Boolean,
    isOnline: Boolean = true,
    onSend: (String, List<ByteArray>) -> Unit,
    /**
     * The single pending non-image file, or null. Shown as one removable chip;
     * changed through [onFileAttachmentChange] and sent through [onSendFile].
     */
    attachment: PendingFileAttachment? = null,
    onFileAttachmentChange: (PendingFileAttachment?) -> Unit = {},
    onPickerFailed: () -> Unit = {},
    onFileSendBlocked: () -> Unit = {},
    onSendFile: (String, PendingFileAttachment) -> Unit = { _, _ -> },
    allowFileAttachments: Boolean = false,
    onStop: () -> Unit,
    agentKind: CrewAgentKind = CrewAgentKind.CLAUDE,
    onSendKeys: (List<String>) -> Unit = {},
    onRecallLastInput: (() -> Unit)? = null,
    showControlKeys: Boolean = true,
    ctrlActive: Boolean = false,
    onDismissHint: () -> Unit = {},
    enableSlashCommands: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // Context is captured here because the picker and camera callbacks run later, outside
    // composition, and need it for the content resolver and image ingest.
    val context = LocalContext.current
    // Scope for reading a picked file off the main thread.
    val scope = rememberCoroutineScope()
    // Haptics fire on a successful send and on a long-press recall, and never on a blocked send.
    val haptics = rememberTermioHaptics()
    // Any of three things makes the draft sendable: non-blank text, at least one photo, or a
    // pending file. For example, text "   " with nothing attached gives false, and that is also
    // the case where a long press recalls the last input.
    val canSend = text.isNotBlank() || attachments.isNotEmpty() || attachment != null
    // Theme tokens are read once per composition and handed to SendButton as plain colors.
    val bgElevated = TermioTokens.bgElevated
    val bgSunken = TermioTokens.bgSunken
    val fgPrimary = TermioTokens.fgPrimary
    val fgMuted = TermioTokens.fgMuted
    val fgSecondary = TermioTokens.fgSecondary
    val fgInverse = TermioTokens.fgInverse
    val fgPlaceholder = TermioTokens.fgPlaceholder
    val accent = TermioTokens.accent
    val borderSoft = TermioTokens.borderSoft

    // Latest attachments and photo callbacks, read when a pick or capture
    // lands rather than captured when the launcher was created.
    val attachmentsState = rememberUpdatedState(attachments)
    // Wrapped so the long-lived launcher and camera callbacks use the current callback, not the
    // one from the composition that created them.
    val onAttachmentsChangeState = rememberUpdatedState(onAttachmentsChange)
    val onPhotosPickedState = rememberUpdatedState(onPhotosPicked)

    // Camera capture; a captured photo is routed like a picked one.
    val onCaptured = { uri: Uri ->
        appendPhotoUris(
            context = context,
            onPhotosPicked = onPhotosPickedState,
            onAttachmentsChange = onAttachmentsChangeState,
            attachments = attachmentsState,
            uris = listOf(uri),
        )
    }
    // The returned action carries an availability flag and a launch lambda. The accessory bar gets
    // a camera button only when it is available.
    val cameraAction = rememberCameraCapture(true, onCaptured)

    // Photo picker (up to 9). The media-pick excursion begun at launch ends
    // when the picker returns.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia(9),
    ) { uris ->
        MediaPickExcursion.end()
        // An empty list means the picker was dismissed with nothing selected. The excursion is
        // already ended above, so returning here leaves nothing to clean up.
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        appendPhotoUris(
            context = context,
            onPhotosPicked = onPhotosPickedState,
            onAttachmentsChange = onAttachmentsChangeState,
            attachments = attachmentsState,
            uris = uris,
        )
    }

    // General (non-image) file attach through the system document picker.
    val filePickLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        MediaPickExcursion.end()
        // The result Intent and its data URI may each be null, for example when the user backs out
        // of the picker.
        val pickedUri = result.data?.data
        // Logged before any check, so cancelled picks are recorded as well as successful ones.
        FileSendTelemetry.pickerResult(result.resultCode, pickedUri != null)
        // Only an OK result that carries a URI goes on to be read. A cancel ends quietly and does
        // not call onPickerFailed.
        if (result.resultCode == Activity.RESULT_OK && pickedUri != null) {
            FileSendTelemetry.uriResolved()
            FileSendTelemetry.readStarted()
            // The read runs in the composition's scope. If the composer leaves composition first,
            // the coroutine is cancelled and neither callback below runs.
            scope.launch {
                val file = withContext(Dispatchers.IO) {
                    try {
                        val resolver = context.contentResolver
                        // Fallback name kept when the provider returns no row, no DISPLAY_NAME
                        // column, or a null or blank name.
                        var filename = "file"
                        // The query asks only for the display name and may return null. The cursor
                        // is closed by use either way.
                        resolver.query(
                            pickedUri,
                            arrayOf(OpenableColumns.DISPLAY_NAME),
                            null,
                            null,
                            null,
                        )?.use { cursor ->
                            if (cursor.moveToFirst()) {
                                // getColumnIndex returns -1 when the column is absent, so the
                                // index is checked before getString.
                                cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                                    .takeIf { it >= 0 }
                                    ?.let { cursor.getString(it) }
                                    ?.takeIf { it.isNotBlank() }
                                    ?.let { filename = it }
                            }
                        }
                        // The whole document is read into memory. A null stream makes the result
                        // null, which is reported as a picker failure. The MIME type falls back to
                        // application/octet-stream when the resolver reports none.
                        resolver.openInputStream(pickedUri)?.use { it.readBytes() }
                            ?.let { bytes -> PendingFileAttachment(filename = filename, bytes = bytes, mimeType = resolver.getType(pickedUri) ?: "application/octet-stream") }
                    } catch (e: Exception) {
                        // Any exception from the query or the read gives the same null result as a
                        // missing stream, so the caller sees one failure path.
                        null
                    }
                }
                // Runs after withContext returns, back in the composition's scope, so the
                // callbacks are not invoked on the IO dispatcher.
                if (file == null) {
                    onPickerFailed()
                } else {
                    // There is a single file slot, so a new pick replaces any file already
                    // pending.
                    onFileAttachmentChange(file)
                }
            }
        }
    }

    // One glass surface lifts the whole dock — slash menu, control-key rows,
    // and composer.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .glassSurface(background = bgElevated),
    ) {
        // Top hairline delimiting the composer from the thread.
        Box(
            Modifier
                .fillMaxWidth()
                .size(width = 0.dp, height = 0.5.dp)
                .background(borderSoft)
        )

        // Matches are recomputed from the current text on every recomposition. With slash commands
        // disabled the list is empty and the menu never appears.
        val commands = if (enableSlashCommands) {
            matchingSlashCommands(text, agentKind)
        } else {
            emptyList()
        }

        // Predefined slash-command menu over the per-agent catalog.
        val commandMenuVisible = commands.isNotEmpty() && !isSending
        // The menu is hidden while a send is in flight even if the draft still matches. It slides
        // in by its own full height.
        AnimatedVisibility(
            visible = commandMenuVisible,
            enter = slideInVertically { it } + fadeIn(),
            exit = slideOutVertically { it } + fadeOut(),
        ) {
            // Cancel only clears the draft text. Attachments and the pending file are left as they
            // are.
            SlashCommandMenu(
                commands = commands,
                onCommand = { cmd ->
                    runCommand(isOnline, onTextChange, onStop, onSendKeys, onSend, cmd)
                },
                onCancel = { onTextChange("") },
            )
        }

        // Attachment preview row
        if (attachments.isNotEmpty()) {
            // Removal rebuilds the list without that position. For example, removing index 1 from
            // [a, b, c] gives [a, c].
            AttachmentRow(
                attachments = attachments,
                onRemoveAt = { index ->
                    onAttachmentsChange(attachments.filterIndexed { i, _ -> i != index })
                }
            )
        }

        // The pending non-image file as a removable chip.
        attachment?.let { file ->
            FileAttachmentRow(
                attachment = file,
                onRemove = { onFileAttachmentChange(null) },
            )
        }

        // Control-keys accessory bar; a key is sent by its tmux name while online.
        if (shouldShowControlKeyKeys(showControlKeys, ctrlActive)) {
            // Key taps are dropped while offline. The image action begins the excursion before
            // launching a picker limited to images.
            TerminalNavAccessoryBar(
                onKey = { key -> if (isOnline) onSendKeys(listOf(key.tmuxKeyName)) },
                // The photo picker launch is bracketed as a media-pick excursion.
                onImage = {
                    MediaPickExcursion.begin()
                    launcher.launch(
                        PickVisualMediaRequest.Builder()
                            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly)
                            .build()
                    )
                },
                onCamera = if (cameraAction.available) cameraAction.launch else null,
                onFile = {
                    if (!allowFileAttachments) return@TerminalNavAccessoryBar
                    FileSendTelemetry.buttonTapped()
                    MediaPickExcursion.begin()
                    try {
                        // Logged before the launch attempt, so a launch that throws is recorded
                        // both as launched and as failed.
                        FileSendTelemetry.pickerLaunched()
                        // Any openable document type.
                        val pick = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                            // CATEGORY_OPENABLE limits results to documents that can be opened as
                            // a stream, which the read above depends on.
                            addCategory(Intent.CATEGORY_OPENABLE)
                            type = "*/*"
                        }
                        // If launch throws, for example when no activity can handle the intent, no
                        // result callback will run. The catch therefore ends the excursion itself
                        // to keep begin and end paired.
                        filePickLauncher.launch(pick)
                    } catch (e: Exception) {
                        MediaPickExcursion.end()
                        FileSendTelemetry.pickerLaunchFailed(e)
                        onPickerFailed()
                    }
                },
            )
        }

        // Input bubble followed by the send button.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The bubble takes all width left beside the send button and grows with the text until
            // the 168.dp height cap.
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(max = 168.dp)
                    .clip(RoundedCornerShape(TermioRadius.xl))
                    .background(bgSunken)
                    .border(0.5.dp, borderSoft, RoundedCornerShape(TermioRadius.xl))
                    .padding(horizontal = TermioSpacing.lg, vertical = TermioSpacing.md),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The hint is drawn only while the text is empty. innerTextField is still called,
                // so the cursor shows over the placeholder.
                val hint = stringResource(R.string.composer_hint)
                // The field is disabled while sending, so the draft cannot change between a send
                // and the clearing that follows it.
                BasicTextField(
                    value = text,
                    onValueChange = onTextChange,
                    modifier = Modifier.fillMaxWidth().testTagId("composer-input"),
                    enabled = !isSending,
                    textStyle = TermioType.body.copy(color = fgPrimary),
                    singleLine = false,
                    maxLines = 6,
                    minLines = 1,
                    cursorBrush = SolidColor(accent),
                    decorationBox = { innerTextField ->
                        if (text.isEmpty()) {
                            Text(
                                text = hint,
                                style = TermioType.body.copy(color = fgPlaceholder),
                            )
                        }
                        innerTextField()
                    },
                )
            }
            Spacer(Modifier.width(TermioSpacing.sm))
            // canSend is passed as hasContent. SendButton adds the sending and online checks
            // itself for its enabled state and look.
            SendButton(
                hasContent = canSend,
                isSending = isSending,
                isOnline = isOnline,
                accent = accent,
                bgElevated = bgElevated,
                fgInverse = fgInverse,
                fgMuted = fgMuted,
                borderSoft = borderSoft,
                onSend = {
                    doSend(
                        enableSlashCommands, text, onTextChange, onStop, canSend, isSending, isOnline,
                        onFileSendBlocked, haptics, attachment, onSendFile, onSend, attachments,
                        onAttachmentsChange, onFileAttachmentChange,
                    )
                },
                onRecall = { recallLastInput(canSend, onRecallLastInput, haptics) },
            )
        }
    }
}

/**
 * Routes picked or captured photos to [onPhotosPicked] when supplied, otherwise
 * appends them to the composer attachments, keeping at most 9.
 */
private fun appendPhotoUris(
    context: Context,
    onPhotosPicked: State<((List<ByteArray>) -> Unit)?>,
    onAttachmentsChange: State<(List<ByteArray>) -> Unit>,
    attachments: State<List<ByteArray>>,
    uris: List<Uri>,
) {
    // The State wrappers are read inside the ingest callback, so the latest callbacks and
    // attachment list are used when the images arrive.
    ImageIngest.ingest(context, uris) { images ->
        val photosPicked = onPhotosPicked.value
        // When a photo handler is supplied, the attachment list is not touched and no 9-photo cap
        // is applied here.
        if (photosPicked != null) {
            photosPicked(images)
        } else {
            // New photos are appended and then the list is cut to 9, so existing photos are never
            // displaced. For example, 7 existing plus 4 new gives 11, the first 9 are kept, and
            // the last 2 new ones are dropped.
            onAttachmentsChange.value((attachments.value + images).take(9))
        }
    }
}

/**
 * Sends the draft. A literal "/stop" (with slash commands enabled) stops the
 * agent instead. When sending isn't possible the reason is recorded and
 * [onFileSendBlocked] is called.
 */
private fun doSend(
    enableSlashCommands: Boolean,
    text: String,
    onTextChange: (String) -> Unit,
    onStop: () -> Unit,
    canSend: Boolean,
    isSending: Boolean,
    isOnline: Boolean,
    onFileSendBlocked: () -> Unit,
    haptics: TermioHapticsScope,
    attachment: PendingFileAttachment?,
    onSendFile: (String, PendingFileAttachment) -> Unit,
    onSend: (String, List<ByteArray>) -> Unit,
    attachments: List<ByteArray>,
    onAttachmentsChange: (List<ByteArray>) -> Unit,
    onFileAttachmentChange: (PendingFileAttachment?) -> Unit,
) {
    // Checked before the sending, online and content checks. " /stop " matches after trimming.
    // Photos and the pending file stay in the draft on this path.
    if (enableSlashCommands && text.trim() == "/stop") {
        onTextChange("")
        onStop()
        return
    }
    // A pending file takes the text with it through onSendFile; photos attached beside it follow
    // as an image-only send through onSend.
    if (canSend && !isSending && isOnline) {
        // The haptic fires only on a send that actually goes out.
        haptics.send()
        // With text "hi", one file and two photos, the calls are onSendFile("hi", file) and then
        // onSend("", [p1, p2]). With no photos, onSend is not called.
        if (attachment != null) {
            onSendFile(text, attachment)
            if (attachments.isNotEmpty()) onSend("", attachments)
        } else {
            // With no pending file, text and photos go together in one call, and the text may be
            // blank when photos are attached.
            onSend(text, attachments)
        }
        // After any send, all three parts of the draft are cleared: text, then photos, then the
        // file.
        onTextChange("")
        onAttachmentsChange(emptyList())
        onFileAttachmentChange(null)
        return
    }
    // The reason is chosen in priority order: sending, then offline, then nothing to send. Offline
    // with an empty draft records "offline". From the send button, whose click is disabled while
    // sending or offline, only "nothing_to_send" can arise.
    FileSendTelemetry.sendBlocked(
        when {
            isSending -> "already_sending"
            !isOnline -> "offline"
            else -> "nothing_to_send"
        }
    )
    // Called for every blocked reason, after the telemetry is recorded.
    onFileSendBlocked()
}

/** Long-press on an empty composer recalls the last input. */
private fun recallLastInput(
    canSend: Boolean,
    onRecallLastInput: (() -> Unit)?,
    haptics: TermioHapticsScope,
) {
    // Recall happens only when there is nothing to send and a handler was given. Otherwise a long
    // press does nothing and gives no haptic.
    if (!canSend && onRecallLastInput != null) {
        haptics.tap()
        onRecallLastInput()
    }
}

/**
 * Execute one of the agent's predefined slash commands from the compose
 * surface. Does nothing while offline.
 *
 * - STOP_AGENT clears the draft and stops the agent.
 * - SEND_KEY clears the draft and sends the command's keys.
 * - SEND_TEXT sends the command text right away when it is marked auto-send,
 *   otherwise types it into the composer followed by a space.
 */
internal fun runCommand(
    isOnline: Boolean,
    onTextChange: (String) -> Unit,
    onStop: () -> Unit,
    onSendKeys: (List<String>) -> Unit,
    onSend: (String, List<ByteArray>) -> Unit,
    cmd: AgentSlashCommand,
) {
    // While offline a chosen command is dropped entirely, and the draft text stays as typed.
    if (!isOnline) return
    when (cmd.action) {
        AgentSlashAction.STOP_AGENT -> {
            onTextChange("")
            onStop()
        }
        AgentSlashAction.SEND_KEY -> {
            onTextChange("")
            // When the command has no keys, only the draft is cleared.
            cmd.sendKeys?.let(onSendKeys)
        }
        AgentSlashAction.SEND_TEXT -> {
            if (cmd.autoSend) {
                onTextChange("")
                // Falls back to the command id when no send text is set. It is sent with no
                // attachments, and photos in the draft are neither sent nor cleared.
                onSend(cmd.sendText ?: cmd.id, emptyList())
            } else {
                // For example, a command with id "/model" and no send text turns the draft into
                // "/model " so arguments can be typed next.
                onTextChange((cmd.sendText ?: cmd.id) + " ")
            }
        }
    }
}

@Composable
private fun SendButton(
    hasContent: Boolean,
    isSending: Boolean,
    isOnline: Boolean,
    accent: Color,
    bgElevated: Color,
    fgInverse: Color,
    fgMuted: Color,
    borderSoft: Color,
    onSend: () -> Unit,
    onRecall: (() -> Unit)? = null,
) {
    // One interaction source is shared by the indication and the clickable, so presses drive the
    // scale effect.
    val source = remember { MutableInteractionSource() }
    // The same three conditions doSend checks, used here only for color and highlight.
    val canSend = hasContent && !isSending && isOnline
    // Rebuilt when sendability or accent changes. The highlight color is set only while a send is
    // possible.
    val sendFeedback = remember(canSend, accent) {
        PressScaleIndication(
            pressedScale = 0.9f,
            highlightColor = if (canSend) accent else null,
            cornerRadius = 20.dp,
        )
    }
    // Press feedback comes only from the scale indication; long-press recalls
    // the last input.
    Box(
        modifier = Modifier
            .size(40.dp)
            .indication(source, sendFeedback)
            .clip(CircleShape)
            .background(if (canSend) accent else bgElevated)
            .border(0.5.dp, borderSoft, CircleShape)
            .combinedClickable(
                interactionSource = source,
                indication = null,
                enabled = !isSending && isOnline,
                onLongClick = onRecall,
                onClick = onSend,
            )
            .testTagId("composer-send"),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner replaces the arrow while sending, and the click is disabled at the same
        // time.
        if (isSending) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = accent,
                strokeWidth = 2.dp,
            )
        } else {
            // The arrow is tinted inverse on the accent fill when sendable and muted otherwise. It
            // still accepts clicks when online and idle.
            Icon(
                Icons.Filled.ArrowUpward,
                contentDescription = stringResource(R.string.action_send),
                tint = if (canSend) fgInverse else fgMuted,
            )
        }
    }
}

/**
 * Menu of the predefined slash commands matching the draft, with a cancel
 * action that clears the draft.
 */
@Composable
private fun SlashCommandMenu(
    commands: List<AgentSlashCommand>,
    onCommand: (AgentSlashCommand) -> Unit,
    onCancel: () -> Unit,
) {
    // Tokens are read into locals so the drawBehind lambda can use them.
    val bgElevated = TermioTokens.bgElevated
    val fgMuted = TermioTokens.fgMuted
    val accent = TermioTokens.accent
    val borderSoft = TermioTokens.borderSoft

    Column(
        Modifier
            .fillMaxWidth()
            .background(bgElevated)
            .drawBehind {
                // Draws a hairline across the top edge, from x 0 to the full width at y 0. 0.5.dp
                // is converted to pixels for the current density.
                drawLine(
                    color = borderSoft,
                    start = Offset(0f, 0f),
                    end = Offset(size.width, 0f),
                    strokeWidth = 0.5.dp.toPx(),
                )
            }
    ) {
        // A divider sits between the hairline and the header row.
        TermioListDivider()

        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = TermioSpacing.lg, vertical = TermioSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.composer_commands),
                style = TermioType.caption.copy(
                    color = fgMuted,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.2.sp,
                ),
            )
            // The flexible spacer pushes the close icon to the far end of the header.
            Spacer(Modifier.weight(1f))
            Icon(
                Icons.Filled.Close,
                contentDescription = stringResource(R.string.term_cancel_commands),
                modifier = Modifier
                    .size(18.dp)
                    .clickable { onCancel() }
                    .testTagId("slash-cancel"),
                tint = fgMuted,
            )
        }

        // One row per matching command, in the order the catalog returns them. Each row, including
        // the last, is followed by a divider.
        for (cmd in commands) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { onCommand(cmd) }
                    .padding(horizontal = TermioSpacing.lg, vertical = TermioSpacing.md)
                    .testTagId("slash-${cmd.id}"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The command id is shown in the accent color and also forms the row's test tag,
                // for example "slash-" followed by the id.
                Text(
                    text = cmd.id,
                    style = TermioType.bodySm.copy(
                        color = accent,
                        fontWeight = FontWeight.Medium,
                    ),
                )
                Spacer(Modifier.width(TermioSpacing.md))
                // The description is limited to one line and cut with an ellipsis when it is too
                // long.
                Text(
                    text = cmd.description,
                    style = TermioType.caption.copy(color = fgMuted),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            TermioListDivider()
        }
    }
}

@Composable
private fun AttachmentRow(
    attachments: List<ByteArray>,
    onRemoveAt: (Int) -> Unit,
) {
    val bgSunken = TermioTokens.bgSunken
    val borderSoft = TermioTokens.borderSoft
    // The row scrolls sideways, so any number of photos fits in one line.
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
    ) {
        // Items are indexed by position. Tapping anywhere on a tile removes that photo, since the
        // whole tile is the click target.
        items(attachments.size) { index ->
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(TermioRadius.sm))
                    .background(bgSunken)
                    .border(0.5.dp, borderSoft, RoundedCornerShape(TermioRadius.sm))
                    .clickable { onRemoveAt(index) }
            ) {
                // A fixed glyph stands in for each photo. The bytes are never decoded for display.
                Text(
                    text = "📎",
                    modifier = Modifier.align(Alignment.Center),
                    style = TermioType.caption,
                )
            }
        }
    }
}

/**
 * The single pending non-image file as a removable chip: name, size in KiB,
 * and a remove action.
 */
@Composable
private fun FileAttachmentRow(
    attachment: PendingFileAttachment,
    onRemove: () -> Unit,
) {
    // The chip spans the full width. The name takes the remaining space so the size and remove
    // icon stay visible.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.AttachFile,
            contentDescription = null,
            Modifier.size(TermioIcon.md),
            tint = TermioTokens.accent,
        )
        Text(
            text = attachment.filename,
            modifier = Modifier
                .weight(1f)
                .padding(start = TermioSpacing.xs),
            style = TermioType.caption.copy(color = TermioTokens.fgPrimary),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Size in whole KiB by integer division. For example, 1536 bytes shows 1 and 900 bytes
        // shows 0.
        Text(
            text = stringResource(R.string.term_file_size_kib, attachment.bytes.size / 1024),
            style = TermioType.caption.copy(color = TermioTokens.fgMuted),
        )
        // Padding is applied after clickable, so it sits inside the xl-sized touch area around the
        // close glyph.
        Icon(
            Icons.Filled.Close,
            contentDescription = stringResource(R.string.term_remove_file),
            Modifier
                .size(TermioIcon.xl)
                .clickable(onClick = onRemove)
                .padding(TermioSpacing.xs),
            tint = TermioTokens.fgMuted,
        )
    }
}
