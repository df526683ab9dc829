/*
 * DisposableEffect result that stops the store when the effect is disposed.
 */
package com.selderel.termio.ui.crews

import androidx.compose.runtime.DisposableEffectResult
import com.selderel.termio.store.SessionsStore

class StopStoreOnDispose(private val store: SessionsStore) : DisposableEffectResult {
    override fun dispose() { store.stop() }
}
