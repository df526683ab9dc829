package com.selderel.termio.ui.subscription

// Render plan built from AccountEntitlement.presentation by renderPlan().
// "No usable presentation" is represented by renderPlan() returning null;
// NONE and PUSH kinds never produce a plan.
data class EntitlementRenderPlan(
    val kind: EntitlementPresentationKind,
    val severity: String?,
    val title: String,
    val body: String,
    val primary: EntitlementRenderCta?,
    val secondary: List<EntitlementRenderCta>,
    // Flat label list in wire order.
    val keepsWorking: List<String>,
    // Step list in wire order, labels kept verbatim.
    val steps: List<EntitlementRenderStep>
) {
    /**
     * Plans are never built for NONE or PUSH, so any plan that is not a gate is some other
     * drawable kind.
     */
    val isGate: Boolean get() = kind == EntitlementPresentationKind.GATE
}
