/*
 * Defines a sealed family of exceptions for relay request failures, each carrying the data needed
 * to handle its case and deriving its Exception message from that data. Because the hierarchy is
 * sealed, a when over RelayError can cover every case without an else branch.
 */
package com.selderel.termio.network

import com.selderel.termio.model.TargetGrantRequirement

/**
 * Both arguments default to null, so each subclass passes only what it has.
 */
sealed class RelayError(message: String? = null, cause: Throwable? = null) : Exception(message, cause) {
    /**
     * The given text becomes the exception message unchanged.
     */
    data class Message(val text: String) : RelayError(text)

    /** Request failed with the given HTTP status code. */
    data class HttpStatus(val code: Int) : RelayError("Request failed (HTTP $code)")

    /** Delivery outcome is unknown; wraps the failure that caused it. */
    data class IndeterminateDelivery(val underlying: Throwable) : RelayError(underlying.message, underlying)
    data class RecentActivity(val forceKey: String, val warning: String?) :
        RelayError(warning ?: "Pane has recent Claude activity")
    /**
     * Only reason feeds the message; account is carried but does not appear in it.
     */
    data class DaemonOffline(val reason: String?, val account: String?) :
        RelayError(reason ?: "Daemon offline")
    /**
     * The message names machineName, or a fixed default when it is null.
     */
    data class DaemonCapabilityRequired(
        val machineName: String?,
        val currentVersion: String?,
        val requiredVersion: String,
    ) : RelayError("Update Termio on ${machineName ?: "this Mac"} to use this action")
    data class TargetGrantRequired(
        val requirement: TargetGrantRequirement,
    ) : RelayError("This Mac needs to approve this phone")
    data class FileDeliveryPending(val deliveryId: String) :
        RelayError("File delivery confirmation is pending")

    /**
     * Paywall denial. The message falls back to a generic Pro notice
     * when no [detailMessage] is given.
     */
    data class PaywallRequired(
        val key: String,
        val requiredTier: String? = null,
        val plansPath: String? = null,
        val limitKey: String? = null,
        val reason: String? = null,
        val cap: Int? = null,
        val capSeconds: Int? = null,
        val usedSeconds: Int? = null,
        val resetAt: String? = null,
        val detailMessage: String? = null,
    ) : RelayError(detailMessage ?: "This feature requires Termio Pro")

    /**
     * With a null detail, the message is the raw limitKey itself.
     */
    data class LimitReached(
        val limitKey: String,
        val cap: Int?,
        val detail: String?,
    ) : RelayError(detail ?: limitKey)
}
