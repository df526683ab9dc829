/*
 * Describes a serializable frame reporting whether mobile access is allowed, and at which
 * commercial tier.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

/**
 * The gate reason, confirmation time and account epoch default to null, so frames may omit them.
 */
@Serializable
data class MobileAccessStatusFrame(
    val schemaVersion: Int,
    val projectionId: String,
    val accessAllowed: Boolean,
    val commercialTier: String,
    val gateReason: String? = null,
    val confirmedAt: Long? = null,
    val accountEpoch: RelayAccountEpoch? = null,
)
