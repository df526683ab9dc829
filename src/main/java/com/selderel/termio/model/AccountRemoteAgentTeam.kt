/*
 * Serializable record pairing an allowed flag with an optional tier string.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

/**
 * requiredTier defaults to null, so decoding accepts input without that field.
 */
@Serializable
data class AccountRemoteAgentTeam(
    val allowed: Boolean,
    val requiredTier: String? = null,
)
