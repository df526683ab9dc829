/*
 * A zero-argument click handler that passes the held thread's agentSlug to the open callback.
 */
package com.selderel.termio.ui.inbox

import com.selderel.termio.model.InboxThread

internal class OpenThreadAction(
    private val onOpenThread: (agentSlug: String) -> kotlin.Unit,
    private val thread: InboxThread,
) : kotlin.Function0<kotlin.Unit> {
    override fun invoke() {
        onOpenThread(thread.agentSlug)
    }
}
