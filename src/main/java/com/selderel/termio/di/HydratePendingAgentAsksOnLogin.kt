/*
 * Hydrates pending agent asks through PendingAskStartup for the given panes, resolving each pane's
 * conversation store from its pane id and the daemon id the pane store maps it to.
 */
package com.selderel.termio.di

import com.selderel.termio.model.PaneEntry
import com.selderel.termio.store.PendingAskStartup

import kotlinx.coroutines.CoroutineScope

class HydratePendingAgentAsksOnLogin(
    private val panes: List<PaneEntry>,
    private val container: AppContainer,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // runCatching swallows any exception from hydration rather than throwing it to the caller.
        runCatching {
            PendingAskStartup.hydrateOnLogin(panes) { pane ->
                container.conversationStoreFor(
                    pane.paneId,
                    container.paneStore.daemonIdForPane(pane.paneId),
                )
            }
        }
    }
}
