package com.selverex.termio.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.selderel.termio.model.RoutingCatalog
import com.selderel.termio.model.RoutingConfig
import com.selderel.termio.model.RoutingConfigUpdatedFrame
import com.selderel.termio.model.SessionRow

// Helpers that read and write the Compose state holders used by the routing settings screen,
// plus a helper that rethrows a throwable.
private fun readProjectScopeFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeProjectScopeFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

internal fun writeRoutingConfig(
    state: MutableState<RoutingConfig>,
    value: RoutingConfig,
) {
    // Assigning value notifies any composition that read this state; unlike the other writers it
    // is internal, so code outside this file can call it.
    state.value = value
}

private fun writeRoutingCatalog(
    state: MutableState<RoutingCatalog>,
    value: RoutingCatalog,
) {
    state.value = value
}

private fun writeRoutingText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun readSessionRows(state: State<List<SessionRow>>): List<SessionRow> = state.value

private fun writeRoutingStatusText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun writeEditedRoutingConfig(
    state: MutableState<RoutingConfig>,
    value: RoutingConfig,
) {
    state.value = value
}

private fun writeSavedRoutingConfig(
    state: MutableState<RoutingConfig>,
    value: RoutingConfig,
) {
    state.value = value
}

/**
 * A null frame is passed through as is, so callers must handle it.
 */
private fun readConfigUpdatedFrame(state: State<RoutingConfigUpdatedFrame?>): RoutingConfigUpdatedFrame? =
    state.value

private fun readEnabled(state: State<Boolean>): Boolean = state.value

/**
 * Returns Nothing, so a call can end a branch or stand where any type is expected; error is thrown
 * unchanged whatever T is.
 */
private fun <T : Throwable> rethrow(error: Throwable): Nothing = throw error
