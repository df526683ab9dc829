package com.selderel.termio.ui.subscription

// One recovery step of a render plan, keeping the wire's key and label verbatim.
data class EntitlementRenderStep(
    val key: String,
    val label: String
)
