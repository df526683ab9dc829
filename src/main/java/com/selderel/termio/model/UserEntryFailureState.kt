/*
 * Two failure kinds share one reason string, so the bubble can show the reason from either kind
 * while an exhaustive `when` picks kind-specific handling.
 */
package com.selderel.termio.model

/** Why a user entry is marked undelivered; [reason] is the text shown under the bubble. */
sealed interface UserEntryFailureState {
    val reason: String

    /** Delivery failed; the entry can be retried. */
    data class SendFailed(override val reason: String) : UserEntryFailureState

    /** No confirmation came back; the message may or may not have reached the agent. */
    data class DeliveryUnknown(override val reason: String) : UserEntryFailureState
}
