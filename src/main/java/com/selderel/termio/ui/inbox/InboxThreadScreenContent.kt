/*
 * Lays out an inbox thread screen as a vertical column: a header bar with back button, avatar and
 * agent name, a scrolling message list, and a bottom area. The caller owns the list state, the
 * loading and sending flags and the coroutine scope; this code reads and writes them but creates
 * none of them. Replies go from the composer's onSend callback, which marks sending as true, to
 * sendInboxReply, launched in the given scope with the store and thread.
 */
package com.selderel.termio.ui.inbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selderel.termio.model.InboxMessage
import com.selderel.termio.model.InboxThread
import com.selderel.termio.store.InboxStore
import com.selderel.termio.ui.composer.ComposerView
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.designsystem.glassSurface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Header row, message list with optional earlier-pagination row, then either the ended notice or the composer. */
@Composable
internal fun InboxThreadScreenContent(
    modifier: Modifier,
    listState: LazyListState,
    store: InboxStore,
    thread: InboxThread,
    messages: List<InboxMessage>,
    isEnded: Boolean,
    hasMore: Boolean,
    loadingEarlier: MutableState<Boolean>,
    sending: MutableState<Boolean>,
    scope: CoroutineScope,
    onBack: () -> Unit,
) {
    // imePadding shrinks the column when the on-screen keyboard opens, so the composer at the
    // bottom stays above it while typing.
    Column(modifier = modifier.fillMaxSize().imePadding()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .glassSurface()
                .padding(
                    start = TermioSpacing.xs,
                    top = TermioSpacing.sm,
                    end = TermioSpacing.lg,
                    bottom = TermioSpacing.sm,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            AgentAvatar(thread.agentDisplay, thread.agentColor, 28.dp)
            Spacer(Modifier.width(TermioSpacing.sm))
            Text(
                thread.agentDisplay,
                style = TermioType.headingSm.copy(color = TermioTokens.fgPrimary()),
            )
        }

        // weight(1f) gives the list all height left over after the header and the bottom area,
        // which keeps the composer pinned to the bottom edge.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(vertical = TermioSpacing.md),
            verticalArrangement = Arrangement.spacedBy(TermioSpacing.md),
        ) {
            // The earlier-loading row is added only when hasMore is true and comes first, so
            // message i sits at list index i + 1 while it is shown. For example, with three
            // messages the list indexes run 0 to 3 instead of 0 to 2.
            if (hasMore) {
                item {
                    LoadEarlierItem(thread, scope, store, loadingEarlier)
                }
            }
            // Items are addressed by position only; each item receives the whole message list and
            // its own index rather than a single message.
            items(messages.size) { i ->
                MessageListItem(messages, i, thread, scope, listState, hasMore)
            }
        }

        if (isEnded) {
            EndedNotice()
        } else {
            // The draft text and attachments live only inside the non-ended branch. They survive
            // recomposition, but they are dropped if isEnded turns true and this branch leaves
            // composition.
            var inputText by remember { mutableStateOf("") }
            var images by remember { mutableStateOf<List<ByteArray>>(emptyList()) }

            ComposerView(
                text = inputText,
                onTextChange = { inputText = it },
                attachments = images,
                onAttachmentsChange = { images = it },
                isSending = sending.value,
                onSend = { text, imgs ->
                    sending.value = true
                    scope.launch {
                        // Sending is set to true before the coroutine starts, so the composer
                        // shows the sending state at once; the same state object is passed to
                        // sendInboxReply.
                        sendInboxReply(store, thread, text, imgs, sending)
                    }
                },
                onStop = {},
                showControlKeys = false,
                enableSlashCommands = false,
            )
        }
    }
}
