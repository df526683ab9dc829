/*
 * Serializable data holder for a subscription's plan, status, tier, expiry and payment count.
 */
package com.selderel.termio.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When absent from input, tier and expires_at decode to null and payments_count to 0.
 */
@Serializable
data class SubscriptionStatus(
    val plan: String,
    val status: String,
    val tier: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("payments_count") val paymentsCount: Int = 0,
)
