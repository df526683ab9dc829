/*
 * Effect cleanup that unsubscribes the given InboxStore when Compose disposes the effect.
 */
package com.selderel.termio.ui.inbox

import androidx.compose.runtime.DisposableEffectResult
import com.selderel.termio.store.InboxStore

class UnsubscribeOnDispose(
    private val inboxStore: InboxStore,
) : DisposableEffectResult {
    override fun dispose() {
        inboxStore.unsubscribe()
    }
}
