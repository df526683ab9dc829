/*
 * Serializable reply holding an optional LAN IP and a list of local server ports.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
data class DaemonPortsResponse(
    val lanIp: String? = null,
    val ports: List<LocalServerPort> = emptyList(),
)
