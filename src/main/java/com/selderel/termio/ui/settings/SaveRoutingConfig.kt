package com.selderel.termio.ui.settings

import androidx.compose.runtime.MutableState
import com.selderel.termio.model.RoutingConfig
import com.selderel.termio.network.RelayClient

// Stores the toggled config locally, then pushes it to the relay for the selected project.
private suspend fun saveRoutingConfig(
    cfg: RoutingConfig,
    enabled: Boolean,
    client: RelayClient?,
    configState: MutableState<RoutingConfig>,
    selectedProjectState: MutableState<String>
) {
    val next = cfg.copy(enabled = enabled)
    // Updated before the push, so the toggle sticks locally even if the client is null or throws.
    configState.value = next
    client?.putRoutingConfig(selectedProjectState.value, next)
}
