/*
 * Shows one message bubble and, when jumpTarget names another message, gives the bubble a tap
 * handler that scrolls the list to that message.
 */
package com.selderel.termio.ui.inbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selderel.termio.model.InboxAnswerMarker
import com.selderel.termio.model.InboxMessage
import com.selderel.termio.model.InboxThread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 消息列表项：若 [InboxAnswerMarker.jumpTarget] 给出目标消息 id，onJump 在 [messages] 中找出其下标
 * 并 `animateScrollToItem`（有「加载更早」项时下标 +1）。
 */
@Composable
internal fun LazyItemScope.MessageListItem(
    messages: List<InboxMessage>,
    index: Int,
    thread: InboxThread,
    scope: CoroutineScope,
    listState: LazyListState,
    hasMore: Boolean,
) {
    val messageInfo = messages[index]
    val targetId = InboxAnswerMarker.jumpTarget(messageInfo, messages)
    // Messages without a target get a null handler, so the bubble offers no jump.
    val onJump: (() -> Unit)? = if (targetId != null) {
        remember<() -> Unit>(messages, targetId, scope, listState, hasMore) {
            {
                // Ids are converted to Double to match targetId; a miss yields -1 and the tap does
                // nothing.
                val targetIndex = messages.indexOfFirst { value -> value.id.toDouble() == targetId }
                if (targetIndex >= 0) {
                    scope.launch {
                        // Example: a target at messages index 4 with hasMore true scrolls to list
                        // item 5, because the load-earlier row sits ahead of the messages.
                        listState.animateScrollToItem(targetIndex + if (hasMore) 1 else 0)
                    }
                }
            }
        }
    } else {
        null
    }
    MessageBubble(message = messageInfo, thread = thread, onJumpToAnswer = onJump)
}
