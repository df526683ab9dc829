/*
 * Turns the account's wire entitlement presentation into a render plan for the subscription
 * screen. renderPlan(entitlement) delegates to the presentation extension, which checks the kind,
 * fills a missing title or body with empty strings and converts each button and step.
 * otherPlanPhone picks the first phone within the plan that isn't this device.
 */
package com.selderel.termio.ui.subscription

import com.selderel.termio.model.AccountEntitlement
import com.selderel.termio.model.AccountEntitlementCta
import com.selderel.termio.model.AccountEntitlementPresentation
import com.selderel.termio.model.AccountEntitlementStep
import com.selderel.termio.model.AccountPhoneDevice

fun renderPlan(entitlement: AccountEntitlement): EntitlementRenderPlan? = entitlement.presentation?.renderPlan()

fun AccountEntitlementPresentation.renderPlan(): EntitlementRenderPlan? {
    // An unrecognised kind string yields no plan, just like NONE or PUSH.
    val presentationKind = EntitlementPresentationKind.fromWire(kind) ?: return null
    if (presentationKind == EntitlementPresentationKind.NONE ||
        presentationKind == EntitlementPresentationKind.PUSH
    ) return null

    // secondary uses mapNotNull, so one unusable button is skipped instead of voiding the whole
    // plan; keepsWorking keeps only labels.
    return EntitlementRenderPlan(
        kind = presentationKind,
        severity = severity,
        title = title ?: "",
        body = body ?: "",
        primary = primary?.toRenderCta(),
        secondary = secondary.mapNotNull { it.toRenderCta() },
        keepsWorking = keepsWorking.map { it.label },
        steps = steps.map { it.toRenderStep() }
    )
}

fun AccountEntitlementCta.toRenderCta(): EntitlementRenderCta? {
    // An action string that fromWire can't parse drops this button.
    val parsed = EntitlementAction.fromWire(action) ?: return null
    // A blank url makes GET_MAC_APP unavailable, so the button is dropped.
    val validAction = if (parsed == EntitlementAction.GET_MAC_APP) {
        if (url.isNullOrBlank()) null else parsed
    } else {
        // Other actions are kept even when url is null, and url passes through unchanged.
        parsed
    } ?: return null
    return EntitlementRenderCta(
        action = validAction,
        label = label,
        url = url
    )
}

// Keeps the wire's key and label verbatim.
private fun AccountEntitlementStep.toRenderStep(): EntitlementRenderStep =
    EntitlementRenderStep(key = key, label = label)

// The first phone within the plan that isn't this device.
fun otherPlanPhone(entitlement: AccountEntitlement): AccountPhoneDevice? =
    entitlement.devices.phoneList.firstOrNull { it.withinPlan && !it.isThisDevice }
