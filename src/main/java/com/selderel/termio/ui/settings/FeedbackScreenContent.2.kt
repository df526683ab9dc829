/*
 * Renders a feedback form in Compose with a type choice, a message field with image attachments, a
 * context toggle, an optional error card and a submit button. The form's state lives in
 * MutableState holders passed in by the caller, so the child composables write to them directly
 * and the screen recomposes from them. A tap on submit launches submitFeedback in the given scope.
 * It sends the chosen type label, the trimmed message and a copy of the images. On success it
 * clears the form and sets thanks; on failure it stores an error text. sending goes true before
 * the call and false on either outcome, which drives the button's loading state.
 */
package com.selderel.termio.ui.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.selderel.termio.R
import com.selderel.termio.ui.designsystem.TermioButton
import com.selderel.termio.ui.designsystem.TermioButtonRole
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.image.CameraCaptureAction
import com.selderel.termio.ui.testTagId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Values are passed as parameters rather than read from a view model, so the caller owns every
 * state holder and decides when the form is submittable through canSubmit.
 */
@Composable
@Suppress("LongMethod")
private fun FeedbackScreenContent(
    modifier: Modifier,
    onBack: () -> Unit,
    canSubmit: Boolean,
    sendFeedback: (suspend (String, String, List<ByteArray>) -> Unit)?,
    scope: CoroutineScope,
    typeOptions: List<String>,
    typeIndex: MutableIntState,
    fgPrimary: Color,
    accent: Color,
    borderSoft: Color,
    imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    fgSecondary: Color,
    camera: CameraCaptureAction,
    message: MutableState<String>,
    selectedImages: MutableState<List<ByteArray>>,
    contextExpanded: MutableState<Boolean>,
    fgMuted: Color,
    error: MutableState<String?>,
    statusErr: Color,
    sending: MutableState<Boolean>,
    thanks: MutableState<Boolean>,
) {
    Column(modifier.fillMaxSize().testTagId("feedback-screen")) {
        SettingsHeader(stringResource(R.string.settings_send_feedback), onBack)

        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = TermioSpacing.screenGutter)
                    .padding(
                        top = TermioSpacing.lg,
                        bottom = TermioSpacing.xxl,
                    ),
            verticalArrangement = Arrangement.spacedBy(TermioSpacing.lg),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm)) {
                SectionLabel(stringResource(R.string.feedback_type_title))
                SettingsSectionCard {
                    FeedbackTypeOptions(typeOptions = typeOptions, typeIndex = typeIndex)
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm)) {
                SectionLabel(stringResource(R.string.feedback_prompt))
                SettingsSectionCard {
                    FeedbackPromptFields(
                        message = message,
                        images = selectedImages,
                        fgPrimary = fgPrimary,
                        accent = accent,
                        borderSoft = borderSoft,
                        fgSecondary = fgSecondary,
                        onPickImages = {
                            imagePicker.launch(
                                androidx.activity.result.PickVisualMediaRequest(
                                    mediaType =
                                        androidx.activity.result.contract.ActivityResultContracts
                                            .PickVisualMedia.ImageOnly,
                                ),
                            )
                        },
                        onCaptureImage = camera::requestCapture,
                    )
                }
            }
            // Only sets contextExpanded to true here; whatever it controls is handled by the
            // holder's readers elsewhere.
            SettingsSectionCard {
                FeedbackContextToggle(
                    expanded = contextExpanded,
                    fgSecondary = fgSecondary,
                    fgPrimary = fgPrimary,
                    fgMuted = fgMuted,
                )
            }

            // The error card appears only while error holds a non-null text; submitFeedback clears
            // it at the start of each attempt, so a retry hides the previous error.
            error.value?.let {
                SettingsSectionCard { FeedbackErrorText(statusErr = statusErr, text = it) }
            }

            val isSending = sending.value
            val disabled = !canSubmit
            // The lambda is rebuilt only when sendFeedback, scope or typeOptions change. The state
            // holders it captures are read inside submitFeedback when it runs, so each click uses
            // the current message, images and type index.
            val onSubmit =
                remember(sendFeedback, scope, typeOptions) {
                    {
                        // With a null sendFeedback the click does nothing, while the button's
                        // enabled state still follows canSubmit alone.
                        if (sendFeedback != null) {
                            scope.launch {
                                submitFeedback(
                                    sending = sending,
                                    error = error,
                                    selectedImages = selectedImages,
                                    sendFeedback = sendFeedback,
                                    typeOptions = typeOptions,
                                    message = message,
                                    typeIndex = typeIndex,
                                    thanks = thanks,
                                )
                            }
                        }
                    }
                }
            TermioButton(
                onClick = onSubmit,
                role = TermioButtonRole.PRIMARY,
                loading = isSending,
                disabled = disabled,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .testTagId("feedback-submit"),
            ) {
                FeedbackSubmitLabel()
            }
        }
    }
}

@Composable
private fun FeedbackTypeOptions(
    typeOptions: List<String>,
    typeIndex: MutableIntState,
) {
    // Draws one radio row per option, and a row is selected when its position equals typeIndex.
    // For example, with options of length three and typeIndex 1, only the second row shows as
    // selected, and tapping the third sets typeIndex to 2.
    typeOptions.forEachIndexed { index, option ->
        SettingsChoiceRadioRow(
            label = option,
            selected = index == typeIndex.intValue,
            onClick = { typeIndex.intValue = index },
        )
    }
}

@Composable
private fun FeedbackContextToggle(
    expanded: MutableState<Boolean>,
    fgSecondary: Color,
    fgPrimary: Color,
    fgMuted: Color,
) {
    // The action only ever sets expanded to true; nothing in this function resets it.
    SettingsTextAction(
        text = stringResource(R.string.common_include_context),
        onClick = { expanded.value = true },
        accent = fgSecondary,
        modifier = Modifier.testTagId("feedback-context-include"),
    )
    SettingsBodyText(
        text = stringResource(R.string.common_include_context_summary),
        color = fgMuted,
    )
}

/**
 * Runs one submission attempt and reports the outcome only through the state holders. It returns
 * Unit whether the send succeeds or fails.
 */
private suspend fun submitFeedback(
    sending: MutableState<Boolean>,
    error: MutableState<String?>,
    selectedImages: MutableState<List<ByteArray>>,
    sendFeedback: suspend (String, String, List<ByteArray>) -> Unit,
    typeOptions: List<String>,
    message: MutableState<String>,
    typeIndex: MutableIntState,
    thanks: MutableState<Boolean>,
) {
    sending.value = true
    error.value = null
    // toList copies the list, so replacing or editing selectedImages while the suspend call is
    // running does not change what is sent. The byte arrays themselves are still shared.
    val imagesSnapshot = selectedImages.value.toList()
    // Anything thrown by sendFeedback becomes a failure result instead of escaping the coroutine.
    // This includes an out-of-range typeIndex, because the lookup happens inside this block.
    return runCatching {
            sendFeedback(
                typeOptions[typeIndex.intValue],
                message.value.trim(),
                imagesSnapshot,
            )
        }.onSuccess {
            // The message and images are cleared only after a successful send, so a failed attempt
            // keeps the user's input for a retry.
            message.value = ""
            selectedImages.value = emptyList()
            sending.value = false
            thanks.value = true
        }.onFailure {
            // Falls back to the literal "error" when the throwable has no message, so the error
            // card still shows.
            error.value = it.message ?: "error"
            sending.value = false
        }.let { }
}
