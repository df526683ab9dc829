package com.selderel.termio.ui.panes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.selderel.termio.R
import com.selderel.termio.store.ConversationStore
import com.selderel.termio.ui.designsystem.TermioSnackbarHost
import com.selderel.termio.ui.designsystem.TermioSnackbarKind
import com.selderel.termio.ui.designsystem.rememberTermioSnackbarState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Hands the options picked for a question of a tool use to the store, off the composition.
private fun terminalTabOptionSelected(scope: CoroutineScope, store: ConversationStore, toolUseId: String, questionIndex: Int, optionIndices: List<Int>) {
    scope.launch {
        store.answerQuestion(toolUseId, questionIndex, optionIndices)
    }
}

@Composable
fun TerminalNotices(ui: ConversationStore.UiState, replyError: String?, modifier: Modifier = Modifier) {
    val snackbar = rememberTermioSnackbarState()
    val fileDeliveryNotice = ui.fileDeliveryNotice
    // stringResource is composable, so the text is resolved here rather than inside an effect.
    val fileNoticeText = if (fileDeliveryNotice == null) null else when (fileDeliveryNotice.state) {
        ConversationStore.FileDeliveryState.CONFIRMATION_PENDING ->
            stringResource(R.string.file_delivery_confirmation_pending, fileDeliveryNotice.filename)
        // Without a path, a confirmed delivery uses the location-unconfirmed message.
        ConversationStore.FileDeliveryState.CONFIRMED ->
            fileDeliveryNotice.path?.let { stringResource(R.string.file_delivery_received, fileDeliveryNotice.filename, it) }
                ?: stringResource(R.string.file_delivery_location_unconfirmed, fileDeliveryNotice.filename)
    }
    // A repeated identical error leaves the key unchanged and is not shown again.
    LaunchedEffect(ui.lastSendError) {
        ui.lastSendError?.let { snackbar.show(it, TermioSnackbarKind.ERROR) }
    }
    // Keyed on the resolved text, so each distinct notice shows once; a state change that yields
    // the same text does not show it again.
    LaunchedEffect(fileNoticeText) {
        fileNoticeText?.let { snackbar.show(it) }
    }
    LaunchedEffect(replyError) {
        replyError?.let { snackbar.show(it, TermioSnackbarKind.ERROR) }
    }
    TermioSnackbarHost(snackbar, modifier)
}
