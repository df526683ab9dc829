/*
 * Contract for presenting a Stripe payment and suspending until its StripePaymentOutcome is known.
 */
package com.selderel.termio.store.stripe

interface StripePaymentLauncher {
    suspend fun presentAndAwait(clientSecret: String, publishableKey: String): StripePaymentOutcome
}
