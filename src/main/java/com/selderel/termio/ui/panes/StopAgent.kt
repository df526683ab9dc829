/*
 * Calls the store's stopAgent directly and suspends until it returns, adding no logic of its own.
 */
package com.selderel.termio.ui.panes

import com.selderel.termio.store.ConversationStore

suspend fun stopAgent(store: ConversationStore) {
    store.stopAgent()
}
