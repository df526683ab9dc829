/*
 * Holds one daemon's pairing, connection and version state for kotlinx.serialization decoding.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so input missing other keys still decodes.
 */
@Serializable
data class DaemonEntry(
    val id: Int,
    val machineName: String? = null,
    val lastSeenAt: String? = null,
    val pairedAt: String? = null,
    val connected: Boolean = false,
    val revoked: Boolean = false,
    val daemonVersion: String? = null,
    val capabilities: Map<String, Boolean> = emptyMap(),
)
