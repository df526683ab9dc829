/*
 * Passes the text and image byte arrays unchanged to the store's send call.
 */
package com.selderel.termio.ui.panes

import com.selderel.termio.store.ConversationStore

suspend fun sendMessage(store: ConversationStore, text: String, images: List<ByteArray>) {
    store.send(text, images)
}
