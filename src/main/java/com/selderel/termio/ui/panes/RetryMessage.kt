/*
 * Does the same as retryFailedMessage: it passes the id to the store's retry call.
 */
package com.selderel.termio.ui.panes

import com.selderel.termio.store.ConversationStore

suspend fun retryMessage(store: ConversationStore, id: String) { store.retry(id) }
