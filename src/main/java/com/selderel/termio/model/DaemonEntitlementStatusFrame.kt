/*
 * Serializable entitlement report from the daemon, where an absent tier decodes to null.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
data class DaemonEntitlementStatusFrame(
    val entitled: Boolean,
    val tier: String? = null,
)
