package com.selderel.termio.model

import kotlinx.serialization.Serializable

/**
 * Stripe mobile PaymentSheet init bundle returned by the backend.
 */
@Serializable
data class StripeMobileIntent(
    val clientSecret: String,
    val publishableKey: String,
    val customerId: String,
    val amountFen: Int = 0,
)
