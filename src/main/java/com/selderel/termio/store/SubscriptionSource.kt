package com.selderel.termio.store

import com.selderel.termio.model.PlanTable
import com.selderel.termio.model.StripeMobileIntent
import com.selderel.termio.model.SubscriptionStatus

/**
 * Where the subscription surface comes from.
 */
interface SubscriptionSource {
    /**
     * Unlike planTable, this has no default body, so every source must implement it.
     */
    suspend fun status(): SubscriptionStatus

    /**
     * The plan matrix for [language]. The default throws for a source that serves no plan
     * table; sources that have one override it.
     */
    suspend fun planTable(language: String): PlanTable =
        throw UnsupportedOperationException("this source serves no plan table")

    /** Create a Stripe mobile payment intent for [plan]. */
    suspend fun createStripeMobileIntent(plan: String): StripeMobileIntent

    /** Hand a Play purchase token over for verification. */
    suspend fun verifyPlayPurchase(token: String, productId: String, packageName: String)
}
