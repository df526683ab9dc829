/*
 * Ends three pane-related stores together when a Compose effect is disposed, so none of them
 * outlives the screen that started it.
 */
package com.selderel.termio.ui.panes

import androidx.compose.runtime.DisposableEffectResult

import com.selderel.termio.store.PaneAwaitingStore
import com.selderel.termio.store.PaneStatusStore
import com.selderel.termio.store.PaneStore

/** Stops the pane, status and awaiting stores on dispose. */
class PaneStoresDisposable(
    private val paneStore: PaneStore,
    private val statusStore: PaneStatusStore,
    private val awaitingStore: PaneAwaitingStore,
) : DisposableEffectResult {
    override fun dispose() {
        // Stores are stopped in a fixed order: pane, then status, then awaiting. An exception from
        // one skips the ones after it.
        paneStore.stop()
        statusStore.stop()
        awaitingStore.stop()
    }
}
