package com.selderel.termio.store

import com.selderel.termio.model.PaneStatusUpdate

import kotlinx.coroutines.flow.Flow

/**
 * Cross-pane status updates from the daemon.
 */
interface PaneStatusSource {
    /** Stream of per-pane status updates. */
    fun statusStream(): Flow<PaneStatusUpdate>
}
