package com.selderel.termio.store.billing

import android.app.Activity

/**
 * Offline fake billing client. Deterministic: [queryProducts] returns two
 * canned products filtered by the requested ids, [purchase] succeeds by
 * default (override via [purchaseOutcome]), and [queryPurchases] returns
 * [owned].
 */
class MockBillingClient(
    /** Callback invoked with the product id being purchased. Defaults
     *  to a success result that uses a fake token. */
    var purchaseOutcome: (productId: String) -> PurchaseResult =
        { id -> PurchaseResult.Success(purchaseToken = "mock-token-$id", productId = id) },
    var owned: List<OwnedPurchase> = emptyList(),
    var connected: Boolean = true,
) : BillingClientWrapper {

    // Set connected to false to exercise the "billing unreachable" path.
    override suspend fun connect(): Boolean = connected

    override suspend fun queryProducts(ids: List<String>): List<BillingProduct> {
        // Only monthly products are canned. Requesting annual ids therefore yields an empty list,
        // which is the "not available" case.
        val all = listOf(
            BillingProduct(
                id = "com.example.termio.pro.monthly",
                title = "Termio Pro",
                formattedPrice = "US\$4.99",
                isAnnual = false,
                priceAmountMicros = 4_990_000L,
                priceCurrencyCode = "USD",
            ),
            BillingProduct(
                id = "com.example.termio.max.monthly",
                title = "Termio Max",
                formattedPrice = "US\$9.99",
                isAnnual = false,
                priceAmountMicros = 9_990_000L,
                priceCurrencyCode = "USD",
            ),
        )
        // The result follows the canned order, not the order of ids. Unknown ids are dropped, and
        // an empty ids list returns nothing.
        return all.filter { it.id in ids }
    }

    // The activity is ignored. purchaseOutcome is read at call time, so reassigning it between
    // calls takes effect immediately.
    override suspend fun purchase(
        activity: Activity,
        productId: String,
    ): PurchaseResult = purchaseOutcome(productId)

    override suspend fun queryPurchases(): List<OwnedPurchase> = owned

    override fun disconnect() {
        // No-op for the mock.
    }
}
