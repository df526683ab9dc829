package com.selderel.termio.store.billing

/** A purchase the billing client says the user owns. */
data class OwnedPurchase(
    val purchaseToken: String,
    val productId: String,
)
