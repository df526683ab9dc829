package com.selderel.termio.store

import com.selderel.termio.model.PaneEntry

/**
 * Hydrates pending agent asks for every pane, one after another.
 */
object PendingAskStartup {

    suspend fun hydrateOnLogin(
        panes: List<PaneEntry>,
        storeFor: (PaneEntry) -> ConversationStore,
    ) {
        // Panes hydrate one at a time; a throw skips the remaining panes.
        for (pane in panes) {
            storeFor(pane).hydratePendingAgentAsks()
        }
    }
}
