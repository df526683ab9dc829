/*
 * Renders the single current message of a TermioSnackbarState as an elevated rounded pill and
 * times its removal. rememberTermioSnackbarState keeps one state object for the composition, and
 * the host reads state.current on each recomposition. A delay is keyed on the message id and then
 * calls state.dismiss with that id. A message whose autoDismissDurationMs returns null gets no
 * timer and leaves only through its action button. That button runs the caller's callback and then
 * dismisses the same id.
 */
package com.selderel.termio.ui.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** A [TermioSnackbarState] kept across recompositions. */
@Composable
fun rememberTermioSnackbarState(): TermioSnackbarState = remember { TermioSnackbarState() }

/**
 * Shows [state]'s current message as a pill and dismisses it after
 * [TermioSnackbarMessage.autoDismissDurationMs]; a message with an action stays until the action
 * is tapped or a newer message replaces it. The caller places the host (alignment, padding).
 */
@Composable
fun TermioSnackbarHost(
    state: TermioSnackbarState,
    modifier: Modifier = Modifier,
) {
    // Null means nothing is queued; the effect below is still set up before the early return, so
    // its position in the composition stays fixed either way.
    val message = state.current
    // Keyed on the id, so a replacing message restarts the timer and a stale timer can only
    // dismiss its own message.
    LaunchedEffect(message?.id) {
        // With no message, or with a null duration below, the effect ends at once and no timer
        // runs.
        val shown = message ?: return@LaunchedEffect
        val duration = shown.autoDismissDurationMs() ?: return@LaunchedEffect
        // If the id key changes during this wait, the coroutine is cancelled before it reaches the
        // dismiss call.
        delay(duration)
        state.dismiss(shown.id)
    }
    val shown = message ?: return
    // Only the ERROR kind gets the error icon and error tint; every other kind shows the check
    // icon in the ok tint.
    val isError = shown.kind == TermioSnackbarKind.ERROR
    val tint = if (isError) TermioTokens.statusErr() else TermioTokens.statusOk()
    val shape = RoundedCornerShape(TermioRadius.xl)
    Row(
        modifier = modifier
            .widthIn(max = 480.dp)
            .clip(shape)
            .background(TermioTokens.bgElevated())
            .border(0.5.dp, TermioTokens.borderSoft(), shape)
            .padding(horizontal = TermioSpacing.lg, vertical = TermioSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = if (isError) Icons.Filled.Error else Icons.Filled.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(TermioIcon.md),
            tint = tint,
        )
        Spacer(Modifier.width(TermioSpacing.sm))
        // Weight with fill = false lets long text shrink to leave room for the action, while short
        // text keeps its natural width and the pill stays compact.
        Text(
            text = shown.text,
            modifier = Modifier.weight(1f, fill = false),
            style = TermioType.bodySm.copy(color = TermioTokens.fgPrimary()),
        )
        // The local val lets the non-null check carry into the click lambda below.
        val onAction = shown.onAction
        // Both a label and a callback are needed; a message with only one of them shows no button.
        if (shown.actionLabel != null && onAction != null) {
            Spacer(Modifier.width(TermioSpacing.sm))
            // The caller's action runs first and dismiss(shown.id) second, so the pill is removed
            // even if the action posts nothing new.
            TermioButton(
                role = TermioButtonRole.GHOST,
                size = TermioButtonSize.SM,
                onClick = {
                    onAction()
                    state.dismiss(shown.id)
                },
            ) {
                Text(shown.actionLabel)
            }
        }
    }
}
