/*
 * Feeds each pane status update into the conversation store: it applies the status, clears
 * resolved agent asks, then reconciles the agent and native asks still active.
 */
package com.selderel.termio.store

import com.selderel.termio.model.PaneStatusUpdate
import kotlinx.coroutines.flow.FlowCollector

internal class ConversationStorePaneStatusCollector(private val conversationStore: ConversationStore) : FlowCollector<PaneStatusUpdate> {
    override suspend fun emit(update: PaneStatusUpdate) {
        conversationStore.applyStatus(update.status)
        // A null or empty resolved list skips clearing.
        update.resolvedAgentAskIds?.takeIf { it.isNotEmpty() }?.let {
            conversationStore.clearResolvedAgentAsks(it)
        }
        conversationStore.reconcileAgentAsks(
            update.activeAgentAskIds,
            update.activeNativeAskIds,
        )
    }
}
