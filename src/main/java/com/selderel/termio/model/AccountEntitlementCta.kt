/*
 * Serializable call-to-action record: required action and label, plus an optional URL.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

/**
 * Input may omit url, which then decodes as null.
 */
@Serializable
data class AccountEntitlementCta(
    val action: String,
    val label: String,
    val url: String? = null,
)
