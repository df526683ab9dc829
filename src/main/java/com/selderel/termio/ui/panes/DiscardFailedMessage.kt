/*
 * Passes the id straight to the store's discardFailedMessage call and suspends until it returns.
 */
package com.selderel.termio.ui.panes

import com.selderel.termio.store.ConversationStore

suspend fun discardFailedMessage(store: ConversationStore, id: String) {
    store.discardFailedMessage(id)
}
