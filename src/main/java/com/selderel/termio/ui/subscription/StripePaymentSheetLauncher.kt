/*
 * Turns Stripe's callback-based PaymentSheet into a suspending call that returns a
 * StripePaymentOutcome. The composable keeps a pending CompletableDeferred in remembered Compose
 * state. presentAndAwait stores a fresh deferred there, shows the sheet and suspends. The sheet's
 * result callback maps the Stripe result to an outcome, completes the deferred and clears it.
 */
package com.selderel.termio.ui.subscription

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.stripe.android.PaymentConfiguration
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.PaymentSheetResult
import com.stripe.android.paymentsheet.PaymentSheetResultCallback
import com.stripe.android.paymentsheet.rememberPaymentSheet
import com.selderel.termio.store.stripe.StripePaymentLauncher
import com.selderel.termio.store.stripe.StripePaymentOutcome
import kotlinx.coroutines.CompletableDeferred

/**
 * The Compose-aware [StripePaymentLauncher]: hosts Stripe's [PaymentSheet] composable, presents it
 * on demand, and resolves the suspending [StripePaymentLauncher.presentAndAwait] from the sheet's
 * result.
 */
@Composable
fun rememberStripePaymentLauncher(): StripePaymentLauncher {
    val context = LocalContext.current
    var pending by remember { mutableStateOf<CompletableDeferred<StripePaymentOutcome>?>(null) }
    val paymentSheet =
        rememberPaymentSheet(
            paymentResultCallback =
                PaymentSheetResultCallback { result ->
                    val outcome =
                        when (result) {
                            is PaymentSheetResult.Completed -> StripePaymentOutcome.Completed
                            is PaymentSheetResult.Canceled -> StripePaymentOutcome.Canceled
                            is PaymentSheetResult.Failed ->
                                StripePaymentOutcome.Failed(result.error.localizedMessage ?: "Payment failed")
                        }
                    // The deferred is cleared after completing, so a further callback with nothing
                    // pending becomes a no-op.
                    pending?.complete(outcome)
                    pending = null
                },
        )
    // Keyed on the sheet instance, so callers get the same launcher object across recompositions
    // until the sheet changes.
    return remember(paymentSheet) {
        object : StripePaymentLauncher {
            override suspend fun presentAndAwait(
                clientSecret: String,
                publishableKey: String,
            ): StripePaymentOutcome {
                // Stripe's publishable key is set globally on every presentation, so the key
                // passed with this call is the one in effect.
                PaymentConfiguration.init(context, publishableKey)
                val deferred = CompletableDeferred<StripePaymentOutcome>()
                // Stored before presenting, so the result callback can find the deferred when the
                // sheet closes.
                pending = deferred
                paymentSheet.presentWithPaymentIntent(
                    clientSecret,
                    PaymentSheet.Configuration(
                        merchantDisplayName = "Termio",
                        googlePay = PaymentSheet.GooglePayConfiguration(
                            environment = PaymentSheet.GooglePayConfiguration.Environment.Production,
                            countryCode = "US",
                            currencyCode = "CNY",
                        ),
                    ),
                )
                // Suspends until the result callback completes this deferred with the mapped
                // outcome.
                return deferred.await()
            }
        }
    }
}
