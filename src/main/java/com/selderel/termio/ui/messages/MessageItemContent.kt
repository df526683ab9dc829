/*
 * Renders one conversation entry per list index, showing a user bubble or an assistant card
 * depending on the entry's type. Selected ids arrive as a set. When a long-press handler is given,
 * the row becomes clickable: a long press reports the entry id, and a tap passes it to the toggle
 * handler.
 */
package com.selderel.termio.ui.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.LinkInteractionListener
import com.selderel.termio.model.ConversationEntry
import com.selderel.termio.ui.designsystem.TermioTokens

/**
 * LazyColumn items block 提取为类：按 index 渲染单条消息，
 * 选中时加背景，长按 / 点击用于选择。
 */
class MessageItemContent(
    private val items: List<ConversationEntry>,
    private val selectedIds: Set<String>,
    private val onLongPress: ((String) -> Unit)?,
    private val onToggleSelect: ((String) -> Unit)?,
    private val onRetry: (id: String) -> Unit,
    private val urlLinkListener: LinkInteractionListener
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        val isSelected = selectedIds.contains(item.id)
        // Selected rows get the accent color at 15% opacity behind their content.
        val selectionBg = if (isSelected) Modifier.background(TermioTokens.accent.copy(alpha = 0.15f)) else Modifier
        // Without onLongPress the row gets no click handling at all, so onToggleSelect alone does
        // nothing.
        val rowMods = Modifier
            .fillMaxWidth()
            .then(
                if (onLongPress != null) Modifier.combinedClickable(
                    onLongClick = { onLongPress(item.id) },
                    onClick = { onToggleSelect?.invoke(item.id) }
                ) else Modifier
            )
            .then(selectionBg)
        Box(modifier = rowMods, contentAlignment = Alignment.TopStart) {
            // The retry callback goes only to user bubbles; assistant cards get the raw snapshot
            // and elapsed seconds.
            when (item) {
                is ConversationEntry.User -> UserBubble(item.entry, onRetry, urlLinkListener)
                is ConversationEntry.Frozen -> AssistantCard(item.entry.rawSnapshot, item.entry.frozenElapsedSec, urlLinkListener)
            }
        }
    }
}
