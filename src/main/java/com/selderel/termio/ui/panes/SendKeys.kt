/*
 * Passes the whole key list to the store's sendKey in a single call and suspends until it returns.
 */
package com.selderel.termio.ui.panes

import com.selderel.termio.store.ConversationStore

suspend fun sendKeys(store: ConversationStore, keys: List<String>) {
    store.sendKey(keys)
}
