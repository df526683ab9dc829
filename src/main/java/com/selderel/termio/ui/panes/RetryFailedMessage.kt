/*
 * Passes the id to the store's retry call and suspends until it returns.
 */
package com.selderel.termio.ui.panes

import com.selderel.termio.store.ConversationStore

suspend fun retryFailedMessage(store: ConversationStore, id: String) {
    store.retry(id)
}
