package com.selderel.termio.store.billing

import android.app.Activity
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Abstraction over a billing client: connection lifecycle, product query,
 * purchase flow and owned-purchase query. Lets the real billing client be
 * swapped for an offline fake such as [MockBillingClient].
 *
 * Contract:
 *
 * - [connect] returns true when the connection succeeded; callers must
 *    handle `false` as "billing unreachable".
 *
 * - [queryProducts] may return an empty list even when product ids are
 *    requested. Callers must show a graceful "not available" state
 *    rather than crashing.
 *
 * - [purchase] is the user-visible entry point. It returns a
 *    [PurchaseResult] describing success / cancel / pending / error.
 *
 * - [queryPurchases] returns the purchases the user currently owns.
 */
interface BillingClientWrapper {
    suspend fun connect(): Boolean
    suspend fun queryProducts(ids: List<String>): List<BillingProduct>
    suspend fun purchase(activity: Activity, productId: String): PurchaseResult
    suspend fun queryPurchases(): List<OwnedPurchase>
    fun disconnect()
}

/**
 * Compute the "monthly-equivalent" rate for an annual subscription price:
 * divide the annual price by 12.
 *
 * Returns `null` when [annualPriceMicros] is not positive or when
 * [currencyCode] cannot be formatted, so the caller can fall back to the
 * raw `formattedPrice`. The returned string is a locale-formatted version
 * of `annualMicros / 12 / 1e6` using the same currency code and the
 * fraction-digit convention from [Currency.getInstance].
 */
fun monthlyEquivalentPriceFormatted(
    annualPriceMicros: Long,
    currencyCode: String,
    locale: Locale = Locale.getDefault(),
): String? {
    // A zero or negative price returns null, so the caller shows formattedPrice instead.
    if (annualPriceMicros <= 0L) return null
    // Currency.getInstance throws for an unknown code. Any such failure becomes null here.
    return runCatching {
        val currency = Currency.getInstance(currencyCode)
        // For example, 49_990_000 micros gives 49.99 / 12 = 4.1658…, which formats as 4.17 in USD.
        val monthlyValue = annualPriceMicros.toDouble() / 12.0 / 1_000_000.0
        val fmt = NumberFormat.getCurrencyInstance(locale).apply {
            this.currency = currency
            // Minimum and maximum are both pinned to the currency's digit count, so USD always
            // shows two decimals and JPY shows none.
            maximumFractionDigits = currency.defaultFractionDigits
            minimumFractionDigits = currency.defaultFractionDigits
        }
        fmt.format(monthlyValue)
    }.getOrNull()
}

/** True when [productId] is one of the two annual product ids. */
fun isAnnualProductId(productId: String): Boolean =
    productId == "com.example.termio.pro.annual" ||
        productId == "com.example.termio.max.annual"
