/*
 * Hands a Compose effect a cleanup that detaches the snapshot store, where the other disposables
 * here call stop.
 */
package com.selderel.termio.ui.panes

import androidx.compose.runtime.DisposableEffectResult

import com.selderel.termio.store.SnapshotStore

/** Disposable for SnapshotStore — detaches on dispose. */
class SnapshotStoreDisposable(
    private val snapshotStore: SnapshotStore,
) : DisposableEffectResult {
    override fun dispose() {
        snapshotStore.detach()
    }
}
