package com.selderel.termio.store

import com.selderel.termio.model.PaneStatus

/**
 * A pane id paired with its status.
 */
data class AwaitingPaneEntry(
    val paneId: String,
    val status: PaneStatus,
)
