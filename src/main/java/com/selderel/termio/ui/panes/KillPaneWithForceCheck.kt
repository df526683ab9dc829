/*
 * Tries to kill a pane without a force key. If the store asks for force, it passes the pane and
 * its force key back to the caller for confirmation, along with any warning.
 */
package com.selderel.termio.ui.panes

import com.selderel.termio.model.PaneEntry
import com.selderel.termio.store.KillResult
import com.selderel.termio.store.PaneActions

internal suspend fun killPaneWithForceCheck(
    actions: PaneActions,
    pane: PaneEntry,
    setForceKill: (Pair<PaneEntry, String>?) -> Unit,
    setForceWarning: (String) -> Unit,
    setActionError: (String) -> Unit,
) {
    when (val result = actions.killPane(pane.paneId, null)) {
        is KillResult.NeedsForce -> {
            setForceKill(pane to result.forceKey)
            result.warning?.let(setForceWarning)
        }
        is KillResult.Failed -> setActionError(result.message)
        KillResult.Ok -> Unit
    }
}
