/*
 * Serializable reply carrying a token, its unparsed expiry text and an install command, read from
 * snake_case JSON keys.
 */
package com.selderel.termio.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PairInitResult(
    val token: String,
    @SerialName("expires_at") val expiresAt: String,
    @SerialName("install_command") val installCommand: String,
)
