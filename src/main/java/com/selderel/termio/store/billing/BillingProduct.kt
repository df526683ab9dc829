package com.selderel.termio.store.billing

/**
 * Metadata of a single subscription product as the billing client reports it.
 *
 * The fields here are what the paywall UI needs to render card contents;
 * `formattedPrice` comes from the billing client rather than a hardcoded
 * string.
 */
data class BillingProduct(
    val id: String,
    val title: String,
    val formattedPrice: String,
    val isAnnual: Boolean,
    /** Opaque token used when launching the purchase flow. Empty by default. */
    val offerToken: String = "",
    /**
     * Raw price in micros of one currency unit (e.g. 4_990_000 for 4.99).
     * Used to derive the monthly-equivalent price of annual products.
     */
    val priceAmountMicros: Long? = null,
    /** ISO-4217 currency code matching [priceAmountMicros]. */
    val priceCurrencyCode: String? = null,
) {
    /** Display order: monthly before annual. */
    val sortKey: Int get() = if (isAnnual) 1 else 0

    /**
     * Monthly-equivalent formatted price for annual products. Returns
     * `null` for monthly products and for annual products without
     * [priceAmountMicros] or [priceCurrencyCode]; callers fall back to
     * [formattedPrice] in those cases.
     */
    val monthlyEquivalentFormattedPrice: String?
        get() {
            // A monthly product returns null even when it has price data.
            if (!isAnnual) return null
            // If either the amount or the currency code is missing, the result is null.
            val micros = priceAmountMicros ?: return null
            val code = priceCurrencyCode ?: return null
            // The device's default locale is used here, and the call can still return null for a
            // non-positive amount or an unknown code.
            return monthlyEquivalentPriceFormatted(
                annualPriceMicros = micros,
                currencyCode = code,
            )
        }
}
