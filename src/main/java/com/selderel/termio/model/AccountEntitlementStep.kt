package com.selderel.termio.model

import kotlinx.serialization.Serializable

/**
 * One step of an entitlement notice; key and label are kept verbatim from the wire.
 */
@Serializable
data class AccountEntitlementStep(
    val key: String,
    val label: String,
)
