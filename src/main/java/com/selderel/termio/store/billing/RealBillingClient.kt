/*
 * Adapts the Play Billing Library's callback API to suspend functions for subscription products.
 * connect, queryProducts and queryPurchases each wrap one callback in suspendCancellableCoroutine;
 * queryProducts also caches ProductDetails, which purchase needs to build its flow parameters.
 * purchase parks a CompletableDeferred and the product id in two fields, launches the flow, and
 * waits until the client-wide PurchasesUpdatedListener completes that deferred; both fields are
 * cleared when purchase returns. Every other call connects first when the client is not ready.
 */
package com.selderel.termio.store.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * [BillingClientWrapper] over the Google Play Billing Library. Every answer comes from the Play
 * billing service: where that service is missing, [connect] reports false, no products or owned
 * purchases are returned, and a purchase ends in [PurchaseResult.Error].
 */
class RealBillingClient(context: Context) : BillingClientWrapper {

    // The purchase flow launched last waits here for its result from the listener.
    private var pendingPurchase: CompletableDeferred<PurchaseResult>? = null
    /**
     * Non-null only while purchase is waiting; the listener routes an update only when it is set.
     */
    private var pendingProductId: String? = null

    // Details from the last product query, needed to launch the purchase flow.
    private val productDetails = mutableMapOf<String, ProductDetails>()

    /**
     * Updates that arrive while no purchase is waiting are dropped here; a deferred accepts only
     * the first value it is completed with.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { result, purchases ->
        val productId = pendingProductId ?: return@PurchasesUpdatedListener
        pendingPurchase?.complete(purchaseResult(result, purchases, productId))
    }

    /**
     * One client serves all calls, and its listener is fixed at build time, which is why purchase
     * results travel through the pending fields.
     */
    private val client: BillingClient = BillingClient.newBuilder(context)
        .setListener(purchasesUpdatedListener)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    override suspend fun connect(): Boolean {
        // A ready client skips the handshake, so repeated calls only connect once.
        if (client.isReady) return true
        return suspendCancellableCoroutine { cont ->
            client.startConnection(
                object : BillingClientStateListener {
                    override fun onBillingSetupFinished(result: BillingResult) {
                        // The isActive checks keep the continuation from being resumed twice, for
                        // instance when a disconnect is reported after setup already finished, or
                        // after the caller was cancelled.
                        if (cont.isActive) cont.resume(result.responseCode == BillingClient.BillingResponseCode.OK)
                    }

                    override fun onBillingServiceDisconnected() {
                        if (cont.isActive) cont.resume(false)
                    }
                },
            )
        }
    }

    override suspend fun queryProducts(ids: List<String>): List<BillingProduct> {
        // An empty id list returns at once, without connecting.
        if (ids.isEmpty() || !connect()) return emptyList()
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                ids.map { id ->
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(id)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                },
            )
            .build()
        val details = suspendCancellableCoroutine { cont ->
            client.queryProductDetailsAsync(params) { result, list ->
                if (cont.isActive) {
                    // Any non-OK response reads as no products, so callers cannot tell a failure
                    // from an empty catalogue.
                    cont.resume(if (result.responseCode == BillingClient.BillingResponseCode.OK) list else emptyList())
                }
            }
        }
        // Products without an offer or pricing phase are skipped and never cached, so purchase
        // later reports them as not available.
        return details.mapNotNull { d ->
            // A subscription is bought through one of its offers; the recurring price is the
            // offer's last pricing phase.
            val offer = d.subscriptionOfferDetails?.firstOrNull() ?: return@mapNotNull null
            val price = offer.pricingPhases.pricingPhaseList.lastOrNull() ?: return@mapNotNull null
            productDetails[d.productId] = d
            BillingProduct(
                id = d.productId,
                title = d.name,
                formattedPrice = price.formattedPrice,
                isAnnual = isAnnualProductId(d.productId),
                offerToken = offer.offerToken,
                priceAmountMicros = price.priceAmountMicros,
                priceCurrencyCode = price.priceCurrencyCode,
            )
        }
    }

    override suspend fun purchase(activity: Activity, productId: String): PurchaseResult {
        if (!connect()) return PurchaseResult.Error("Google Play Billing is unavailable.")
        // On a cache miss, a one-product query fills the cache as a side effect; the lookup below
        // then decides.
        if (productDetails[productId] == null) queryProducts(listOf(productId))
        val details = productDetails[productId]
            ?: return PurchaseResult.Error("This plan is not available from Google Play.")
        val offerToken = details.subscriptionOfferDetails?.firstOrNull()?.offerToken
            ?: return PurchaseResult.Error("This plan is not available from Google Play.")
        val deferred = CompletableDeferred<PurchaseResult>()
        // Set before the flow launches, so the listener can match the update to this call.
        pendingPurchase = deferred
        pendingProductId = productId
        try {
            val flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(
                    listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(details)
                            .setOfferToken(offerToken)
                            .build(),
                    ),
                )
                .build()
            val launch = client.launchBillingFlow(activity, flowParams)
            if (launch.responseCode != BillingClient.BillingResponseCode.OK) {
                // A launch that is not OK yields its result at once with no purchases;
                // USER_CANCELED still maps to Cancelled.
                return purchaseResult(launch, null, productId)
            }
            // Suspends until the listener completes the deferred with the update for this product.
            return deferred.await()
        } finally {
            // Runs on every exit, cancellation included, so later listener updates are ignored.
            pendingPurchase = null
            pendingProductId = null
        }
    }

    override suspend fun queryPurchases(): List<OwnedPurchase> {
        if (!connect()) return emptyList()
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        val purchases = suspendCancellableCoroutine { cont ->
            client.queryPurchasesAsync(params) { result, list ->
                if (cont.isActive) {
                    cont.resume(if (result.responseCode == BillingClient.BillingResponseCode.OK) list else emptyList())
                }
            }
        }
        // Pending purchases are left out; a purchase covering several products yields one
        // OwnedPurchase per product, all sharing its token.
        return purchases
            .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            .flatMap { p -> p.products.map { OwnedPurchase(purchaseToken = p.purchaseToken, productId = it) } }
    }

    override fun disconnect() {
        client.endConnection()
    }

    /** Turns the billing response for [productId] into a [PurchaseResult]. */
    private fun purchaseResult(
        result: BillingResult,
        purchases: List<Purchase>?,
        productId: String,
    ): PurchaseResult = when (result.responseCode) {
        BillingClient.BillingResponseCode.OK -> {
            // Only a purchase that lists productId counts; with none, or with neither state below,
            // the result is an error.
            val purchase = purchases?.firstOrNull { productId in it.products }
            when (purchase?.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> PurchaseResult.Success(purchase.purchaseToken, productId)
                Purchase.PurchaseState.PENDING -> PurchaseResult.Pending
                else -> PurchaseResult.Error("Google Play did not return the purchase.")
            }
        }
        // Any other code yields the library's debug message, or a fallback naming the numeric
        // response code when that message is blank.
        BillingClient.BillingResponseCode.USER_CANCELED -> PurchaseResult.Cancelled
        else -> PurchaseResult.Error(result.debugMessage.ifBlank { "Purchase failed (${result.responseCode})." })
    }
}
