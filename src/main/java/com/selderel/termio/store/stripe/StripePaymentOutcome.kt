/*
 * Closed set of results a Stripe payment can end in; only Failed carries a message.
 */
package com.selderel.termio.store.stripe

sealed interface StripePaymentOutcome {
    data object Completed : StripePaymentOutcome

    data object Canceled : StripePaymentOutcome

    data class Failed(val message: String) : StripePaymentOutcome
}
