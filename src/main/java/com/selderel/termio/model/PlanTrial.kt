/*
 * Carries a trial's length in days, its tier and tier name, whether a card is required, and
 * display text.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
data class PlanTrial(
    val days: Int,
    val tier: String,
    val tierName: String,
    val cardRequired: Boolean,
    val headline: String,
    val detail: String,
)
