package com.selderel.termio.store

import com.selderel.termio.model.DaemonControlFrame
import com.selderel.termio.model.PaneStatusUpdate
import kotlinx.coroutines.flow.Flow

/**
 * Source of pane status and control frames, and sink for input to awaiting panes.
 */
interface AwaitingSource {
    fun statusStream(): Flow<PaneStatusUpdate>
    fun controlStream(): Flow<DaemonControlFrame>
    /**
     * Keystroke values and literal text go through separate calls, and the implementation decides
     * how each one is delivered to the pane.
     */
    suspend fun sendKeystroke(paneId: String, value: String)
    suspend fun sendText(paneId: String, text: String)
    /** Dismisses a pane's awaiting status; [daemonId] optionally names the owning
     *  daemon. The default implementation does nothing. */
    suspend fun dismissPaneStatus(paneId: String, daemonId: Int? = null) {}
}
