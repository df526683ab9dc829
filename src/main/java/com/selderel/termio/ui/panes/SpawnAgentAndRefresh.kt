/*
 * Starts an agent with the given model in a pane, then refreshes the panes. If spawning throws,
 * the refresh is skipped.
 */
package com.selderel.termio.ui.panes

import com.selderel.termio.model.PaneEntry
import com.selderel.termio.store.PaneActions
import com.selderel.termio.store.PaneStore

internal suspend fun spawnAgentAndRefresh(
    actions: PaneActions,
    pane: PaneEntry,
    model: String,
    paneStore: PaneStore,
) {
    actions.spawnAgent(pane.paneId, model)
    paneStore.refresh()
}
