/*
 * Decodes a required status string and an optional user_id key, which is null when absent.
 */
package com.selderel.termio.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PairTokenStatusResult(
    val status: String,
    @SerialName("user_id") val userId: Int? = null
)
