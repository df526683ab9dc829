/*
 * Serializable model holding how an account entitlement message is presented: surface, severity,
 * title, body, primary and secondary entries, steps and notification kind.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing keys decode to null or an empty list.
 */
@Serializable
data class AccountEntitlementPresentation(
    val surface: String? = null,
    val severity: String? = null,
    val kind: String? = null,
    val title: String? = null,
    val body: String? = null,
    val primary: AccountEntitlementCta? = null,
    val secondary: List<AccountEntitlementCta> = emptyList(),
    val keepsWorking: List<AccountKeepsWorking> = emptyList(),
    val steps: List<AccountEntitlementStep> = emptyList(),
    val notificationKind: String? = null,
)
