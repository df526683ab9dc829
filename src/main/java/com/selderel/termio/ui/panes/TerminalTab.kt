package com.selderel.termio.ui.panes

import android.net.Uri
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.selderel.termio.model.PaneEntry
import com.selderel.termio.model.SessionRow
import com.selderel.termio.model.asSyntheticPaneEntry
import com.selderel.termio.store.ConversationStore
import com.selderel.termio.store.MessageDraftStore
import com.selderel.termio.store.PaneActions
import com.selderel.termio.store.PaneAwaitingStore
import com.selderel.termio.store.PaneStatusStore
import com.selderel.termio.store.PaneStore
import com.selderel.termio.store.PendingFileAttachment
import com.selderel.termio.store.SessionsStore
import com.selderel.termio.store.SnapshotStore
import com.selderel.termio.ui.terminal.TerminalOpenLatencySample
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Pane selection, routing and store actions used by the terminal tab.

// Clears the selected pane and the route, then leaves the terminal.
private fun exitTerminal(
    onRouteChange: (String?) -> Unit,
    onExit: () -> Unit,
    selectedPane: MutableState<PaneEntry?>,
) {
    // The selection is cleared before the route and exit callbacks run, so they never see a stale
    // pane.
    selectedPane.value = null
    onRouteChange(null)
    onExit()
}

// Reports whether a pane is open while the effect is active.
private fun DisposableEffectScope.reportTerminalOpen(
    onTerminalOpenChange: (Boolean) -> Unit,
    selectedPane: MutableState<PaneEntry?>,
): DisposableEffectResult {
    onTerminalOpenChange(selectedPane.value != null)
    // Disposal always reports closed, even if a pane is still selected.
    return onDispose { onTerminalOpenChange(false) }
}

private fun selectPane(
    onRouteChange: (String?) -> Unit,
    sessionsStore: SessionsStore?,
    focusOnSelect: Boolean,
    scope: CoroutineScope,
    selectedPane: MutableState<PaneEntry?>,
    paneActions: PaneActions,
    pane: PaneEntry,
    updateRoute: Boolean = true,
    userInitiated: Boolean = false,
) {
    // The latency sample starts before the selection changes, so the measured open time includes
    // the state update.
    if (userInitiated) {
        TerminalOpenLatencySample.select(pane.paneId)
    }
    selectedPane.value = pane
    if (updateRoute) {
        onRouteChange(pane.paneId)
    }
    // Only user-initiated selections are remembered as the last opened pane; route-driven ones are
    // not.
    if (userInitiated) {
        sessionsStore?.markLastOpenedPane(pane.paneId)
    }
    if (focusOnSelect) {
        // Focusing runs in the background, so the selection and route are already updated when it
        // starts.
        scope.launch { paneActions.focusPane(pane.paneId) }
    }
}

// Selects a known pane by id, falling back to a synthetic pane built from the session rows.
private fun routeToPane(
    paneStoreState: State<PaneStore.State>,
    onRouteChange: (String?) -> Unit,
    sessionsStore: SessionsStore?,
    focusOnSelect: Boolean,
    scope: CoroutineScope,
    selectedPane: MutableState<PaneEntry?>,
    paneActions: PaneActions,
    paneId: String,
    sessionRows: List<SessionRow>,
    updateRoute: Boolean = true,
) {
    // Route-driven selection is not user-initiated, so it takes no latency sample and leaves the
    // last opened pane unchanged.
    val pane = paneStoreState.value.panes.firstOrNull { it.paneId == paneId }
    if (pane != null) {
        selectPane(onRouteChange, sessionsStore, focusOnSelect, scope, selectedPane, paneActions, pane, updateRoute)
        return
    }
    // If the pane is unknown and no session row yields a synthetic entry, the selection and route
    // are left as they are.
    val row = sessionRows.firstOrNull { it.paneId == paneId }
    if (row != null) {
        val synthetic = row.asSyntheticPaneEntry()
        if (synthetic != null) {
            selectPane(onRouteChange, sessionsStore, focusOnSelect, scope, selectedPane, paneActions, synthetic, updateRoute)
        }
    }
}

// Moves the selection by delta, wrapping around the pane list.
private fun switchPane(
    panes: List<PaneEntry>,
    selectedPane: MutableState<PaneEntry?>,
    onRouteChange: (String?) -> Unit,
    sessionsStore: SessionsStore?,
    focusOnSelect: Boolean,
    scope: CoroutineScope,
    paneActions: PaneActions,
    delta: Int,
) {
    // With no panes there is nothing to wrap around, and the modulo would divide by zero.
    if (panes.isEmpty()) return
    val current = selectedPane.value
    val currentIndex = if (current != null) panes.indexOfFirst { it.paneId == current.paneId } else -1
    // With no matching selection, a forward step starts from -1 and a backward step from size, so
    // delta 1 picks the first pane and delta -1 picks the last.
    val baseIndex = when {
        currentIndex >= 0 -> currentIndex
        delta < 0 -> panes.size
        else -> -1
    }
    val size = panes.size
    // Adding size before the second modulo keeps the index non-negative: with 3 panes, index 0 and
    // delta -1 give (-1 % 3 + 3) % 3 = 2.
    selectPane(
        onRouteChange, sessionsStore, focusOnSelect, scope, selectedPane, paneActions,
        panes[((baseIndex + delta) % size + size) % size],
        userInitiated = true,
    )
}

private fun selectPaneById(
    paneStoreState: State<PaneStore.State>,
    onDone: () -> Unit,
    onRouteChange: (String?) -> Unit,
    sessionsStore: SessionsStore?,
    focusOnSelect: Boolean,
    scope: CoroutineScope,
    selectedPane: MutableState<PaneEntry?>,
    paneActions: PaneActions,
    paneId: String,
) {
    val pane = paneStoreState.value.panes.firstOrNull { it.paneId == paneId }
    // onDone only runs when the pane exists, so an unknown id leaves the caller's state open.
    if (pane != null) {
        selectPane(onRouteChange, sessionsStore, focusOnSelect, scope, selectedPane, paneActions, pane)
        onDone()
    }
}

private fun openPaneFromList(
    onDone: () -> Unit,
    onRouteChange: (String?) -> Unit,
    sessionsStore: SessionsStore?,
    focusOnSelect: Boolean,
    scope: CoroutineScope,
    selectedPane: MutableState<PaneEntry?>,
    paneActions: PaneActions,
    pane: PaneEntry,
) {
    selectPane(onRouteChange, sessionsStore, focusOnSelect, scope, selectedPane, paneActions, pane, userInitiated = true)
    onDone()
}

/**
 * Null when the store knows no daemon for this pane.
 */
private fun daemonIdOf(paneStore: PaneStore, pane: PaneEntry): Int? = paneStore.daemonIdForPane(pane.paneId)

private fun DisposableEffectScope.openSnapshotStore(
    snapshotStore: SnapshotStore,
    scope: CoroutineScope,
    inactive: Boolean,
): DisposableEffectResult {
    // The second argument is true only when the tab is not inactive.
    snapshotStore.open(scope, !inactive)
    return onDispose { snapshotStore.close() }
}

private fun DisposableEffectScope.startConversation(
    conversationStore: ConversationStore,
    scope: CoroutineScope,
    paneStatusStore: PaneStatusStore,
    pane: PaneEntry,
): DisposableEffectResult {
    // The status is read once, when the conversation starts.
    conversationStore.start(scope, paneStatusStore.status(pane.paneId))
    return onDispose { conversationStore.stop() }
}

private fun setPendingImages(messageDraftStore: MessageDraftStore, pane: PaneEntry, images: List<Uri>) {
    messageDraftStore.setPendingImages(pane.paneId, images)
}

private fun appendPendingImages(messageDraftStore: MessageDraftStore, pane: PaneEntry, images: List<Uri>) {
    messageDraftStore.appendPendingImages(pane.paneId, images)
}

private fun setPendingFile(messageDraftStore: MessageDraftStore, pane: PaneEntry, attachment: PendingFileAttachment?) {
    messageDraftStore.setPendingFile(pane.paneId, attachment)
}

// Records and clears the draft before sending the message in the background.
private fun sendMessage(
    messageDraftStore: MessageDraftStore,
    pane: PaneEntry,
    onPaneInteraction: (String) -> Unit,
    scope: CoroutineScope,
    conversationStore: ConversationStore,
    text: String,
    images: List<Uri>,
) {
    // text and images are already held as parameters, so clearing the draft does not change what
    // is sent.
    messageDraftStore.recordSent(text, images, pane.paneId)
    messageDraftStore.clear(pane.paneId)
    onPaneInteraction(pane.paneId)
    scope.launch { conversationStore.send(text, images) }
}

private fun sendFile(
    scope: CoroutineScope,
    conversationStore: ConversationStore,
    text: String,
    file: PendingFileAttachment,
) {
    scope.launch { conversationStore.sendFile(file, text) }
}

private fun interruptConversation(scope: CoroutineScope, conversationStore: ConversationStore) {
    scope.launch { conversationStore.interrupt() }
}

private fun sendKeys(scope: CoroutineScope, conversationStore: ConversationStore, keys: List<String>) {
    scope.launch { conversationStore.sendKeys(keys) }
}

private fun retryMessage(scope: CoroutineScope, conversationStore: ConversationStore, id: String) {
    scope.launch { conversationStore.retry(id) }
}

private fun deleteMessage(scope: CoroutineScope, conversationStore: ConversationStore, id: String) {
    scope.launch { conversationStore.delete(id) }
}

private fun loadOlderMessages(scope: CoroutineScope, conversationStore: ConversationStore) {
    scope.launch { conversationStore.loadOlder() }
}

private fun cancelMessage(scope: CoroutineScope, conversationStore: ConversationStore, id: String) {
    scope.launch { conversationStore.cancel(id) }
}

// Sends the reply to a pane waiting for input and hides its prompt right away.
private fun replyToAwaitingPane(
    onPaneInteraction: (String) -> Unit,
    pane: PaneEntry,
    scope: CoroutineScope,
    paneAwaitingStore: PaneAwaitingStore,
    text: String,
) {
    onPaneInteraction(pane.paneId)
    scope.launch { paneAwaitingStore.reply(pane, text) }
    // The prompt is dismissed right away, without waiting for the launched reply to finish or
    // succeed.
    paneAwaitingStore.dismissLocally(pane.paneId)
}
