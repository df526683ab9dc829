/*
 * Kills a pane using the given force key. Only a Failed result's message is reported, and any
 * other result is ignored.
 */
package com.selderel.termio.ui.panes

import com.selderel.termio.model.PaneEntry
import com.selderel.termio.store.KillResult
import com.selderel.termio.store.PaneActions

internal suspend fun killPaneWithKey(
    actions: PaneActions,
    pane: PaneEntry,
    key: String,
    setActionError: (String) -> Unit,
) {
    val result = actions.killPane(pane.paneId, key)
    if (result is KillResult.Failed) setActionError(result.message)
}
