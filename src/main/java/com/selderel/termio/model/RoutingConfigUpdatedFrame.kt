/*
 * Serializable frame carrying a project's updated routing config, keyed by project name.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
data class RoutingConfigUpdatedFrame(
    val project: String,
    val config: RoutingConfig,
)
