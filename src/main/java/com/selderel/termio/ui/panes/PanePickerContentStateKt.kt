/*
 * Maps loading, error and daemon-status flags to one pane-picker presentation, where the first
 * matching branch wins.
 */
@file:JvmName("PanePickerContentStateKt")

package com.selderel.termio.ui.panes

internal fun resolvePanePickerContentState(
    hasError: Boolean,
    panesEmpty: Boolean,
    isActiveDaemonOffline: Boolean,
    isActiveDaemonConfirmedOnline: Boolean,
    isDaemonOfflineFsm: Boolean,
    loadingTimedOut: Boolean,
    hasLoaded: Boolean,
): PanePickerContentState = when {
    // An offline active daemon is checked first so it pre-empts the
    // hasLoaded/ERROR fall-through below.
    isActiveDaemonOffline -> PanePickerContentState.OFFLINE
    // An error shows only with no panes; with panes present it falls through to the later
    // branches.
    hasError && panesEmpty -> PanePickerContentState.ERROR
    isDaemonOfflineFsm || loadingTimedOut -> PanePickerContentState.OFFLINE
    !hasLoaded -> PanePickerContentState.LOADING
    else -> when {
        // A loaded empty list counts as offline unless the daemon is confirmed online, so
        // panesEmpty=true with confirmedOnline=false gives OFFLINE, not EMPTY_CREATE.
        panesEmpty && !isActiveDaemonConfirmedOnline -> PanePickerContentState.OFFLINE
        panesEmpty -> PanePickerContentState.EMPTY_CREATE
        else -> PanePickerContentState.GRID
    }
}
