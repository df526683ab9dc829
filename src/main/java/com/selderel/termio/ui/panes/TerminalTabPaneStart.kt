/*
 * Loads the daemon store, then starts the pane store in the given scope. The active routing daemon
 * id is read only after loading finishes.
 */
package com.selderel.termio.ui.panes

import com.selderel.termio.store.DaemonStore
import com.selderel.termio.store.PaneStore

import kotlinx.coroutines.CoroutineScope

internal suspend fun startActiveRoutingPane(
    daemonStore: DaemonStore,
    paneStore: PaneStore,
    scope: CoroutineScope,
) {
    daemonStore.load()
    paneStore.start(scope, daemonStore.activeRoutingDaemonId)
}
