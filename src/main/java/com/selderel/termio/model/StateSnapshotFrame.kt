package com.selderel.termio.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * `state_snapshot` WS frame: aggregated state for a single session.
 *
 * Wire JSON:
 * ```
 * {
 *   "device_id":  "<device id>",
 *   "session_id": "<session id>",
 *   "awaiting":   [ ... ],
 *   "entitled":   true | false,
 *   "tier":       "<tier>",
 *   "daemon_id":  <int>
 * }
 * ```
 *
 * Only `device_id` and `session_id` are required; the other fields fall back
 * to their defaults when absent.
 */
@Serializable
data class StateSnapshotFrame(
    @SerialName("device_id") val deviceId: String,
    @SerialName("session_id") val sessionId: String,
    val awaiting: List<SnapshotAwaitingItem> = emptyList(),
    val entitled: Boolean? = null,
    val tier: String? = null,
    @SerialName("daemon_id") val daemonId: Int? = null,
)
