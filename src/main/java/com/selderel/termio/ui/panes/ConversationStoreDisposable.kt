/*
 * Ties the conversation store's lifetime to a Compose effect, so that leaving composition stops
 * it.
 */
package com.selderel.termio.ui.panes

import androidx.compose.runtime.DisposableEffectResult

import com.selderel.termio.store.ConversationStore

/** Stops the conversation store on dispose. */
class ConversationStoreDisposable(
    private val convo: ConversationStore,
) : DisposableEffectResult {
    override fun dispose() {
        convo.stop()
    }
}
