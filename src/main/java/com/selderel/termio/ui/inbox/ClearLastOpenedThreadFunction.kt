/*
 * Wraps an InboxStore as a no-argument function that clears the store's last opened thread.
 */
package com.selderel.termio.ui.inbox

import com.selderel.termio.store.InboxStore

private class ClearLastOpenedThreadFunction(
    private val receiver: InboxStore,
) : () -> Unit {
    override fun invoke() {
        receiver.clearLastOpenedThread()
    }
}
