/*
 * Reloads pane data by calling the store's refresh directly.
 */
package com.selderel.termio.ui.panes

import com.selderel.termio.store.PaneStore

internal suspend fun refreshPanes(paneStore: PaneStore) {
    paneStore.refresh()
}
