package com.selderel.termio.store

import com.selderel.termio.model.PaneStatus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Cross-pane status observer: watches the status of *all* panes.
 */
class PaneStatusStore(
    private val source: PaneStatusSource,
) {
    private val _statuses = MutableStateFlow<Map<String, PaneStatus>>(emptyMap())
    val statuses: StateFlow<Map<String, PaneStatus>> = _statuses.asStateFlow()

    /**
     * Panes with no update yet read as Idle.
     */
    fun status(paneId: String): PaneStatus = _statuses.value[paneId] ?: PaneStatus.Idle

    /** Pane ids currently in [PaneStatus.Awaiting], sorted ascending. */
    val awaitingPaneIds: List<String>
        get() = _statuses.value
            .filterValues { it is PaneStatus.Awaiting }
            .keys
            .sorted()

    /** Awaiting panes blocked on an owner action, sorted ascending. */
    val approvalAwaitingPaneIds: List<String>
        get() = _statuses.value
            .filterValues { PaneAwaitingStore.isOwnerActionAwaiting(it) }
            .keys
            .sorted()

    /**
     * Awaiting panes other than the currently connected one. With no connected
     * pane, all awaiting panes.
     */
    fun otherAwaitingPaneIds(connectedPaneId: String?): List<String> {
        if (connectedPaneId == null) return awaitingPaneIds
        return awaitingPaneIds.filter { it != connectedPaneId }
    }

    fun start(scope: CoroutineScope) {
        // Cancels any earlier collector so only one stream writes statuses.
        streamJob?.cancel()
        streamJob = scope.launch {
            // Cancellation from stop() is also an Exception, so it ends here quietly.
            try {
                // Each update replaces only that pane's entry; entries are never removed, so
                // closed panes keep their last status.
                source.statusStream().collect { update ->
                    _statuses.update { it + (update.paneId to update.status) }
                }
            } catch (e: Exception) {
                // Stream errors end collection silently.
            }
        }
    }

    /**
     * Statuses are kept as last seen after stopping.
     */
    fun stop() {
        streamJob?.cancel()
        streamJob = null
    }

    private var streamJob: Job? = null

    /**
     * Test-only seam: sets a pane's status directly without a [PaneStatusSource].
     */
    fun setStatusForTest(paneId: String, status: PaneStatus) {
        _statuses.update { it + (paneId to status) }
    }
}
