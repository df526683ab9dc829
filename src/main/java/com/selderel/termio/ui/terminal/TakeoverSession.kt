package com.selderel.termio.ui.terminal

/**
 * The single input-owner for a process: only ONE pane may hold the privileged
 * (takeover) slot at a time. A pane asking to enter while another pane holds it
 * gets no grant; a pane leaving frees the slot for another to claim.
 */
class TakeoverSession {
    /**
     * The pane holding the privileged slot, or null if none does. Volatile so
     * reads from other threads see the latest [enter]/[exit].
     */
    @Volatile
    var currentPaneId: String? = null
        /**
         * Only enter/exit change the holder, so outside code can't take the slot directly.
         */
        private set

    /**
     * Claim the privileged slot for [paneId].
     *
     * Returns true (granted) when the slot is free OR already held by [paneId] (idempotent
     * re-grant). Returns false when a DIFFERENT pane holds it.
     */
    fun enter(paneId: String): Boolean {
        // Read the volatile once so both comparisons see the same value.
        val holder = currentPaneId
        if (holder != null && holder != paneId) return false
        currentPaneId = paneId
        return true
    }

    /**
     * Release the slot — but only if [paneId] is still the holder, so a stale
     * exit can't free the slot out from under a newer holder.
     */
    fun exit(paneId: String) {
        // A call from a non-holder, or with the slot already empty, does nothing.
        if (currentPaneId == paneId) currentPaneId = null
    }

    /**
     * Tests can build their own instance; app code shares this one so the single-holder rule
     * covers the whole process.
     */
    companion object {
        /** Process-wide instance. */
        val shared: TakeoverSession = TakeoverSession()
    }
}
