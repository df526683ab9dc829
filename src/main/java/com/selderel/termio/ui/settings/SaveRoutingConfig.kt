package com.selderel.termio.ui.settings

import com.selderel.termio.model.RoutingConfig
import com.selderel.termio.network.RelayApi

// Stores the toggled config locally, then pushes it to the relay for the selected project.
internal suspend fun saveCapabilityFit(
    config: RoutingConfig,
    enabled: Boolean,
    client: RelayApi?,
    setConfig: (RoutingConfig) -> Unit,
    project: String
) {
    val next = config.copy(capabilityFitEnabled = enabled)
    // Updated before the push, so the toggle sticks locally even if the client is null or throws.
    setConfig(next)
    client?.putRoutingConfig(project, next)
}
