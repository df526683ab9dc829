package com.selderel.termio.ui.projects

import androidx.compose.runtime.DisposableEffectResult

import com.selderel.termio.store.SessionsStore

// Stops the store when the projects screen leaves composition.
internal class SessionsStoreDisposable(private val store: SessionsStore) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        store.stop()
    }
}
