package com.selderel.termio.model

import kotlinx.serialization.Serializable

/**
 * One thing that keeps working under an entitlement notice, shown as a bullet.
 */
@Serializable
data class AccountKeepsWorking(
    val label: String,
)
