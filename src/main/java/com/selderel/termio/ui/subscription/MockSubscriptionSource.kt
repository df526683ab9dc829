/*
 * Fake subscription backend that answers every call from fixed values, with no network access.
 * Status is recomputed on each call from the two lambdas, so it follows their current values. The
 * plan table comes from embedded JSON, and Stripe intents use fixed test keys. Only the two
 * monthly plans get an intent; other plans throw.
 */
package com.selderel.termio.ui.subscription

import com.selderel.termio.model.PlanTable
import com.selderel.termio.model.StripeMobileIntent
import com.selderel.termio.model.SubscriptionStatus
import com.selderel.termio.store.SubscriptionSource

/**
 * Fake subscription source. When no [tier] is set, [active] decides
 * whether [status] reports Pro or Free.
 */
class MockSubscriptionSource(
    private val active: () -> Boolean,
    /** Activated tier; null → follow [active] (Pro). */
    private val tier: () -> String? = { null },
) : SubscriptionSource {
    // A non-null tier overrides active and is passed as both first and third argument, e.g. "max"
    // gives SubscriptionStatus("max", "active", "max").
    override suspend fun status(): SubscriptionStatus = when (val t = tier()) {
        null -> if (active()) SubscriptionStatus("pro", "active") else SubscriptionStatus("free", "none")
        else -> SubscriptionStatus(t, "active", t)
    }

    // Accepts every purchase without checking its arguments.
    override suspend fun verifyPlayPurchase(token: String, productId: String, packageName: String) = Unit

    // Language is ignored; the same table is decoded again on each call.
    override suspend fun planTable(language: String): PlanTable = PlanTable.decode(MOCK_PLAN_TABLE)

    // The client secret embeds the plan, e.g. "mock_cs_pro_monthly".
    override suspend fun createStripeMobileIntent(plan: String): StripeMobileIntent = StripeMobileIntent(
        clientSecret = "mock_cs_$plan",
        publishableKey = "pk_test_mock",
        customerId = "cus_mock",
        amountFen = stripeAmountFen(plan),
    )

    // Any other plan, yearly ones included, throws IllegalStateException, so no intent is built.
    private fun stripeAmountFen(plan: String): Int = when (plan) {
        "pro_monthly" -> 1_500
        "max_monthly" -> 2_500
        else -> error("Only monthly subscriptions are available")
    }
}

/**
 * Every row has a cell for each of the three tier ids; remote Agent Team is included only for max.
 */
private const val MOCK_PLAN_TABLE = """
{"schemaVersion":1,"language":"en",
 "tiers":[{"id":"free","name":"Free"},{"id":"pro","name":"Pro"},{"id":"max","name":"Max"}],
 "scopes":[{"id":"local","label":"On your Mac"},{"id":"remote","label":"From your phone and other devices"}],
 "rows":[
  {"key":"local_agent_team","scope":"local","label":"Agent Team on this Mac","cells":{
    "free":{"kind":"included","text":"Included"},"pro":{"kind":"included","text":"Included"},"max":{"kind":"included","text":"Included"}}},
  {"key":"remote_agent_team","scope":"remote","label":"Control an Agent Team from another device","cells":{
    "free":{"kind":"not_included","text":"Not included"},"pro":{"kind":"not_included","text":"Not included"},"max":{"kind":"included","text":"Included"}}}],
 "upgrade":{"how":"Mock launch: no purchase is made.","url":"https://plans.example/upgrade"}}
"""
