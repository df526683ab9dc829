package com.selderel.termio.stubs.playbilling

import android.os.Binder
import android.os.Bundle
import android.os.Parcel
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * A plain stand-in for the Google Play Store's billing service, which these machines lack: the
 * binder the Play Billing Library binds to (action [ACTION], package [PACKAGE]), answering the
 * library's calls in its own wire form. It offers the subscriptions [publish]ed to it, as a store's
 * console would, and never takes payment: a purchase is answered unpaid and nothing is ever owned.
 */
class PlayBillingStandIn : Binder() {
    /** A subscription on sale: its name, and the price of each [billingPeriod] (ISO 8601, "P1M"). */
    class Product(val id: String, val name: String, val priceMicros: Long, val currency: String, val billingPeriod: String)

    private val products = ConcurrentHashMap<String, Product>()

    fun publish(product: Product) {
        products[product.id] = product
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code == INTERFACE_TRANSACTION) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(DESCRIPTOR)
        val reply = reply ?: return true
        reply.writeNoException()
        when (code) {
            // isBillingSupported (and with extra params): every API level and product type.
            1, 10 -> reply.writeInt(OK)
            // Product details of the asked ids that are on sale; all of them are subscriptions.
            901 -> {
                // The API version and calling package are read only to step past them and are
                // never checked, so one catalogue answers every app, where the Play Store looks
                // products up for the package that asks.
                data.readInt()
                data.readString()
                val subscriptions = data.readString() == "subs"
                val asked = bundle(data)?.getStringArrayList("ITEM_ID_LIST").orEmpty()
                // A query for any type but "subs" gets an empty list, where the Play Store would
                // return the matching in-app products.
                val details = if (subscriptions) asked.mapNotNull { products[it] }.map { details(it).toString() } else emptyList()
                write(reply, Bundle().apply {
                    putInt("RESPONSE_CODE", OK)
                    putStringArrayList("DETAILS_LIST", ArrayList(details))
                })
            }
            // Owned purchases: none, as nothing was ever paid for.
            11 -> write(reply, Bundle().apply {
                putInt("RESPONSE_CODE", OK)
                listOf("INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST")
                    .forEach { putStringArrayList(it, ArrayList()) }
            })
            // A buy intent: the purchase is answered unpaid.
            3, 8 -> write(reply, Bundle().apply {
                putInt("RESPONSE_CODE", ERROR)
                putString("DEBUG_MESSAGE", "No payment was made.")
            })
            else -> write(reply, Bundle().apply { putInt("RESPONSE_CODE", FEATURE_NOT_SUPPORTED) })
        }
        return true
    }

    private fun bundle(data: Parcel): Bundle? = if (data.readInt() == 0) null else Bundle.CREATOR.createFromParcel(data)

    private fun write(reply: Parcel, bundle: Bundle) {
        reply.writeInt(1)
        bundle.writeToParcel(reply, 0)
    }

    private fun details(product: Product): JSONObject {
        // formattedPrice is always written in US formatting, where the Play Store formats it for
        // the user's locale.
        val format = NumberFormat.getCurrencyInstance(Locale.US).apply { currency = Currency.getInstance(product.currency) }
        val phase = JSONObject()
            .put("priceAmountMicros", product.priceMicros)
            .put("priceCurrencyCode", product.currency)
            .put("formattedPrice", format.format(product.priceMicros / 1_000_000.0))
            .put("billingPeriod", product.billingPeriod)
            .put("recurrenceMode", 1)
        val offer = JSONObject()
            .put("basePlanId", "base")
            .put("offerIdToken", "${product.id}:base")
            .put("pricingPhases", JSONArray().put(phase))
        return JSONObject()
            .put("productId", product.id)
            .put("type", "subs")
            .put("title", product.name)
            .put("name", product.name)
            .put("subscriptionOfferDetails", JSONArray().put(offer))
    }

    companion object {
        const val ACTION = "com.android.vending.billing.InAppBillingService.BIND"
        const val PACKAGE = "com.android.vending"
        private const val DESCRIPTOR = "com.android.vending.billing.IInAppBillingService"
        private const val OK = 0
        private const val FEATURE_NOT_SUPPORTED = -2
        private const val ERROR = 6
    }
}
