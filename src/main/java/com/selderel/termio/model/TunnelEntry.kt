/*
 * Serializable tunnel record; previewUrl prefers the optional authUrl and falls back to url.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
data class TunnelEntry(
    val slug: String,
    val url: String,
    val authUrl: String? = null,
    val expiresAt: String? = null,
) {
    val previewUrl: String
        get() = authUrl ?: url
}
