/*
 * Sends the reply text typed for a pane to the awaiting store, identified by that pane's id.
 */
package com.selderel.termio.ui.panes

import com.selderel.termio.model.PaneEntry
import com.selderel.termio.store.PaneAwaitingStore

suspend fun sendPaneReply(
    awaitingStore: PaneAwaitingStore,
    pane: PaneEntry,
    text: String,
) {
    awaitingStore.sendReply(pane.paneId, text)
}
