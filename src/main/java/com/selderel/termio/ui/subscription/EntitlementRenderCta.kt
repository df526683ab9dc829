package com.selderel.termio.ui.subscription

// A single button resolved from the wire's AccountEntitlementCta.
data class EntitlementRenderCta(
    val action: EntitlementAction,
    val label: String,
    val url: String? = null
)
