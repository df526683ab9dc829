package com.selderel.termio.ui.panes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import com.selderel.termio.model.AskUserQuestion
import com.selderel.termio.model.ConversationEntry
import com.selderel.termio.model.CrewAgentKind
import com.selderel.termio.model.FileIncomingEvent
import com.selderel.termio.model.PaneEntry
import com.selderel.termio.model.PaneStatus
import com.selderel.termio.model.SessionRow
import com.selderel.termio.store.ConversationStore
import com.selderel.termio.store.MessageDraftStore
import com.selderel.termio.store.PaneStore
import com.selderel.termio.store.PendingFileAttachment
import com.selderel.termio.store.SnapshotStore
import com.selderel.termio.ui.composer.ComposerView
import com.selderel.termio.ui.terminal.RealTermState

/**
 * Composer bar for a single pane; the draft text is kept per paneId, while images and attachment
 * belong to the caller.
 */
@Composable
private fun PaneComposerBar(
    paneId: String,
    kind: CrewAgentKind,
    draftStore: MessageDraftStore,
    enabled: Boolean,
    sending: Boolean,
    images: List<ByteArray>,
    onImagesChanged: (List<ByteArray>) -> Unit,
    onRestoreImages: (List<ByteArray>) -> Unit,
    attachment: PendingFileAttachment?,
    onAttachmentChanged: (PendingFileAttachment?) -> Unit,
    onStop: () -> Unit,
    onAttachFile: () -> Unit,
    onSendText: (String, List<ByteArray>) -> Unit,
    onSendFile: (String, PendingFileAttachment?) -> Unit,
    onClear: () -> Unit,
    onPathsDropped: (List<String>) -> Unit,
    showHint: Boolean,
    showHistory: Boolean,
    onOpenHistory: () -> Unit,
) {
    // 草稿按 pane 从 MessageDraftStore 读取；
    // 变更同步写回 MessageDraftStore
    var text by remember(paneId) { mutableStateOf(draftStore.draft(paneId)) }
    // Remembered per pane and store so the lambda keeps a stable identity across recompositions;
    // local state and the stored draft are updated together.
    val onTextChanged: (String) -> Unit = remember(paneId, draftStore) {
        { t: String -> text = t; draftStore.setDraft(t, paneId) }
    }
    // Keyed on onImagesChanged as well, so a new images callback from the caller is not lost
    // inside a stale lambda.
    val onRestoreLastSent: () -> Unit = remember(paneId, draftStore, onImagesChanged) {
        {
            val last = draftStore.lastSentInput(paneId)
            // Null means nothing has been sent from this pane yet; text and images are left as
            // they are.
            if (last != null) {
                // Sets only the local text; the draft store is written again on the next edit
                // through onTextChanged.
                text = last.text
                onImagesChanged(last.images)
            }
        }
    }
    ComposerView(
        text = text,
        onTextChanged = onTextChanged,
        images = images,
        onImagesChanged = onImagesChanged,
        onRestoreImages = onRestoreImages,
        enabled = enabled,
        sending = sending,
        onSend = onSendText,
        attachment = attachment,
        onAttachmentChanged = onAttachmentChanged,
        onStop = onStop,
        onAttachFile = onAttachFile,
        onSendFile = onSendFile,
        inPane = true,
        onClear = onClear,
        agentKind = kind,
        onPathsDropped = onPathsDropped,
        onRestoreLastSent = onRestoreLastSent,
        showDragHint = showHint,
        showHistory = showHistory,
        onOpenHistory = onOpenHistory
    )
}

/**
 * Reading .value registers a snapshot read in the calling scope, so a composable using these
 * getters recomposes when the state changes.
 */
private fun paneStoreStateValue(state: State<PaneStore.State>): PaneStore.State {
    return state.value
}

private fun sessionRowsValue(state: State<List<SessionRow>>): List<SessionRow> {
    return state.value
}

private fun isFirstFlagSet(state: State<Boolean>): Boolean {
    return state.value
}

private fun isSecondFlagSet(state: State<Boolean>): Boolean {
    return state.value
}

/**
 * Writing .value invalidates every scope that read this state, which schedules their
 * recomposition.
 */
private fun setPaneEntry(state: MutableState<PaneEntry?>, entry: PaneEntry?) {
    state.value = entry
}

private fun setFirstIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun paneStatusesValue(state: State<Map<String, PaneStatus>>): Map<String, PaneStatus> {
    return state.value
}

private fun setSecondIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun conversationEntriesValue(state: State<List<ConversationEntry>>): List<ConversationEntry> {
    return state.value
}

private fun conversationUiStateValue(state: State<ConversationStore.UiState>): ConversationStore.UiState {
    return state.value
}

private fun askUserQuestionValue(state: State<AskUserQuestion?>): AskUserQuestion? {
    return state.value
}

private fun pendingTextValue(state: State<String?>): String? {
    return state.value
}

private fun fileEventsValue(state: State<List<FileIncomingEvent>>): List<FileIncomingEvent> {
    return state.value
}

private fun imagesValue(state: State<List<ByteArray>>): List<ByteArray> {
    return state.value
}

private fun pendingAttachmentValue(state: State<PendingFileAttachment?>): PendingFileAttachment? {
    return state.value
}

private fun draftTextValue(state: State<String>): String {
    return state.value
}

private fun terminalStateValue(state: State<SnapshotStore.TerminalState>): SnapshotStore.TerminalState {
    return state.value
}

private fun setRealTermState(state: MutableState<RealTermState>, value: RealTermState) {
    state.value = value
}

internal fun pendingActionValue(state: State<(() -> Unit)?>): (() -> Unit)? {
    return state.value
}

internal fun setDragOffset(state: MutableState<Offset>, offset: Offset) {
    state.value = offset
}
