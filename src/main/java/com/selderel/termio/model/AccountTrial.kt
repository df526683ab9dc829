/*
 * Holds an account's trial record for kotlinx.serialization; every property has a default, so
 * decoding still succeeds when a payload omits any key.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

/**
 * Only state and seenStartNotice are non-null, defaulting to "none" and false; each other property
 * stays null when absent.
 */
@Serializable
data class AccountTrial(
    val state: String = "none",
    val phase: String? = null,
    val available: Boolean? = null,
    val tier: String? = null,
    val tierName: String? = null,
    val days: Int? = null,
    val startedAt: String? = null,
    val endsAt: String? = null,
    val daysLeft: Int? = null,
    val origin: String? = null,
    val cardRequired: Boolean? = null,
    val seenStartNotice: Boolean = false,
    val pendingNotice: String? = null,
)
