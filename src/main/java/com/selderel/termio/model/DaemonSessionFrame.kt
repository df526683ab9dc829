/*
 * Serializable session frame whose snake_case JSON keys map to properties, while entitled and tier
 * decode to null when absent.
 */
package com.selderel.termio.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DaemonSessionFrame(
    @SerialName("device_id") val deviceId: String,
    @SerialName("session_id") val sessionId: String,
    @SerialName("started_at") val startedAt: String,
    val entitled: Boolean? = null,
    val tier: String? = null,
)
