package com.selderel.termio.model

import kotlinx.serialization.Serializable

/** A trial notice with optional title, body and action text. */
@Serializable
data class AccountTrialNotice(
    val notice: String,
    val title: String? = null,
    val body: String? = null,
    val action: String? = null,
)
