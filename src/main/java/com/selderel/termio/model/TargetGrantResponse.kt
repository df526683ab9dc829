/*
 * Serializable grant result with a required status; request id, fingerprint, expiresAt and
 * deniedUntil are optional and default to null when absent.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
data class TargetGrantResponse(
    val status: TargetGrantStatus,
    val requestId: String? = null,
    val fingerprint: String? = null,
    val expiresAt: Int? = null,
    val deniedUntil: Int? = null,
)
