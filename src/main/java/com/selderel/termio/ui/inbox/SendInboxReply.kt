package com.selderel.termio.ui.inbox

import androidx.compose.runtime.MutableState
import com.selderel.termio.model.InboxThread
import com.selderel.termio.store.InboxStore

/**
 * 把 [text] 与 [images] 字节交给 store.sendReply 发送，完成后关掉 sending 守卫。
 */
internal suspend fun sendInboxReply(
    store: InboxStore,
    thread: InboxThread,
    text: String,
    images: List<ByteArray>,
    sending: MutableState<Boolean>,
) {
    store.sendReply(thread.agentSlug, text, images)
    // Cleared only after sendReply returns normally.
    sending.value = false
}
