/*
 * Holds an account's subscription details for kotlinx.serialization; every field is nullable with
 * a null default, so missing keys decode as null.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

/**
 * Timestamps such as expiresAt stay unparsed strings here.
 */
@Serializable
data class AccountSubscription(
    val status: String? = null,
    val storedStatus: String? = null,
    val plan: String? = null,
    val tier: String? = null,
    val tierName: String? = null,
    val store: String? = null,
    val startedAt: String? = null,
    val expiresAt: String? = null,
    val autoRenewOff: Boolean? = null,
    val graceUntil: String? = null,
    val billingIssueAt: String? = null,
    val downgradedFrom: String? = null,
)
