/*
 * Turns a paywall error response body into a RelayError.PaywallRequired, reading each field
 * through ResponseMapping. The key comes from "error", else from a non-numeric "code", else from
 * fallbackKey. All other fields pass through as read.
 */
package com.selderel.termio.network

// Decodes paywall error body fields into RelayError.PaywallRequired.
object PaywallHttpError {
    fun decode(body: String, fallbackKey: String = "pro_required"): RelayError.PaywallRequired {
        // A numeric code is rejected as a key. For example, code "402" with no error field gives
        // "pro_required", while code "limit_reached" is used as the key.
        val error = ResponseMapping.field(body, "error")
            ?: ResponseMapping.field(body, "code")?.takeIf { it.toIntOrNull() == null }
            ?: fallbackKey
        return RelayError.PaywallRequired(
            key = error,
            requiredTier = ResponseMapping.field(body, "requiredTier"),
            plansPath = ResponseMapping.field(body, "plansPath"),
            limitKey = ResponseMapping.field(body, "limitKey"),
            reason = ResponseMapping.field(body, "reason"),
            cap = ResponseMapping.intField(body, "cap"),
            capSeconds = ResponseMapping.intField(body, "cap_seconds"),
            usedSeconds = ResponseMapping.intField(body, "used_seconds"),
            resetAt = ResponseMapping.field(body, "reset_at"),
            detailMessage = ResponseMapping.field(body, "message"),
        )
    }
}
