package com.selderel.termio.ui.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.selderel.termio.R
import com.selderel.termio.model.DaemonEntry
import com.selderel.termio.model.PaneEntry
import com.selderel.termio.model.PaneStatus
import com.selderel.termio.store.PaneStore
import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.designsystem.TermioAlert
import com.selderel.termio.ui.designsystem.TermioField
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioSheet
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import kotlin.Pair

@Composable
private fun RenameDialog(
    initialText: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // initialText seeds the field only on first composition. Later changes to it are ignored while
    // this dialog stays composed.
    val textState = remember { mutableStateOf(initialText) }
    // Always visible while composed, so callers hide the sheet by no longer composing
    // RenameDialog.
    TermioSheet(
        title = stringResource(R.string.pane_rename_title),
        visible = true,
        onDismiss = onDismiss
    ) {
        Column {
            // The field reads and writes textState, so Save sends the text as currently typed,
            // empty included.
            TermioField(
                text = renameText(textState),
                onTextChange = { setRenameText(textState, it) },
                placeholder = stringResource(R.string.pane_rename_title),
                modifier = Modifier.testTagId("pane-rename-field")
            )
            Spacer(Modifier.height(TermioSpacing.md))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End
            ) {
                // The same source must go to clickable below, or isPressed never turns true and
                // the fill never shows.
                val interactionSource = remember { MutableInteractionSource() }
                val isPressed by interactionSource.collectIsPressedAsState()
                Text(
                    text = stringResource(R.string.action_save),
                    style = TermioType.headingSm.copy(color = TermioTokens.accent),
                    modifier = Modifier
                        .clip(RoundedCornerShape(TermioRadius.sm))
                        // Soft accent fill while pressed, in place of a ripple
                        .background(if (isPressed) TermioTokens.accentSoft else Color.Transparent)
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = { onConfirm(renameText(textState)) }
                        )
                        .padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.sm)
                )
            }
        }
    }
}

/**
 * destructive maps to destructiveConfirm on the alert.
 */
@Composable
private fun ConfirmDialog(
    title: String,
    message: String,
    confirmText: String,
    dismissText: String,
    destructive: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // Visible is fixed at true here too, so the caller dismisses by dropping ConfirmDialog from
    // composition.
    TermioAlert(
        title = title,
        visible = true,
        message = message,
        confirmText = confirmText,
        dismissText = dismissText,
        destructiveConfirm = destructive,
        onConfirm = onConfirm,
        onDismiss = onDismiss
    )
}

/**
 * These readers return state.value. Calling them during composition makes the caller recompose
 * whenever that state changes.
 */
private fun storeStateValue(state: State<PaneStore.State>): PaneStore.State = state.value

private fun renameText(state: MutableState<String>): String = state.value

private fun statusMap(state: State<Map<String, PaneStatus>>): Map<String, PaneStatus> = state.value

private fun daemonList(state: State<List<DaemonEntry>>): List<DaemonEntry> = state.value

private fun integerValue(state: State<Int?>): Int? = state.value

private fun isFlagSet(state: State<Boolean>): Boolean = state.value

private fun isOtherFlagSet(state: State<Boolean>): Boolean = state.value

/**
 * Writes intValue directly, which avoids boxing the Int.
 */
private fun setIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Takes a non-null entry, so this can select but never clear.
 */
private fun setSelectedEntry(state: MutableState<PaneEntry?>, value: PaneEntry) {
    state.value = value
}

/**
 * Null clears the pending entry.
 */
private fun setPendingEntry(state: MutableState<PaneEntry?>, value: PaneEntry?) {
    state.value = value
}

/**
 * Null clears the pending pair. A non-null pair couples the entry with its text.
 */
internal fun setPendingPair(state: MutableState<Pair<PaneEntry, String>?>, value: Pair<PaneEntry, String>?) {
    state.value = value
}

internal fun setDraftText(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setSearchText(state: MutableState<String>, value: String) {
    state.value = value
}
