/*
 * Implements SubscriptionSource by forwarding every call unchanged to RelayClient: subscription
 * status, Play purchase verification, Stripe mobile intent creation and the plan table for a
 * language. The only local state is the constructor's package name, readable through pkg.
 */
package com.selderel.termio.store

import com.selderel.termio.model.PlanTable
import com.selderel.termio.model.StripeMobileIntent
import com.selderel.termio.model.SubscriptionStatus
import com.selderel.termio.network.RelayClient

class RelaySubscriptionSource(
    private val relay: RelayClient,
    private val packageName: String,
) : SubscriptionSource {
    override suspend fun status(): SubscriptionStatus = relay.subscriptionStatus()
    /**
     * The packageName parameter shadows the constructor property, so the relay receives the
     * caller's argument, not the stored value.
     */
    override suspend fun verifyPlayPurchase(token: String, productId: String, packageName: String) {
        relay.verifyPlayPurchase(token, productId, packageName)
    }
    override suspend fun createStripeMobileIntent(plan: String): StripeMobileIntent =
        relay.createStripeMobileIntent(plan)
    override suspend fun planTable(language: String): PlanTable = relay.planTable(language)

    val pkg: String get() = packageName
}
