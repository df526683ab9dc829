/*
 * Suspends while the store's discardAllFailedMessages runs, adding no logic of its own.
 */
package com.selderel.termio.ui.panes

import com.selderel.termio.store.ConversationStore

suspend fun discardAllFailedMessages(store: ConversationStore) {
    store.discardAllFailedMessages()
}
