/*
 * Checks how an account entitlement becomes something the UI draws, and how a relay refusal
 * becomes a paywall reason. `renderPlan` turns a decoded entitlement into a gate, a sheet or
 * nothing. `refusalFor` pushes a status and body through `ResponseMapping.assertOK` into a
 * `SubscriptionStore`, then reads the store's paywall fields back through `paywallRefusal`. The
 * billing and subscription fakes throw on use, so the paywall path must not touch them.
 */
package com.selderel.termio.ui.subscription

import android.app.Activity
import com.selderel.termio.model.AccountEntitlement
import com.selderel.termio.model.StripeMobileIntent
import com.selderel.termio.model.SubscriptionStatus
import com.selderel.termio.network.RelayError
import com.selderel.termio.network.ResponseMapping
import com.selderel.termio.store.SubscriptionSource
import com.selderel.termio.store.SubscriptionStore
import com.selderel.termio.store.billing.BillingClientWrapper
import com.selderel.termio.store.billing.BillingProduct
import com.selderel.termio.store.billing.OwnedPurchase
import com.selderel.termio.store.billing.PurchaseResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EntitlementRulesTest {
    /**
     * The secondary list mixes two spellings of get-mac-app, an unknown action and an upper-case
     * sign-out, to exercise lenient parsing.
     */
    private fun entitlement(kind: String) = AccountEntitlement.decode(
        """{"state":"trial_ended","presentation":{"kind":"$kind","severity":"blocking","title":"Trial over",
           "primary":{"action":"upgrade","label":"Upgrade"},
           "secondary":[{"action":"get_mac_app","label":"Get the Mac app"},
                        {"action":"get-mac-app","label":"Mac app","url":"https://example.test/mac"},
                        {"action":"teleport","label":"?"},{"action":"SIGN-OUT","label":"Sign out"}],
           "keepsWorking":[{"label":"Reading history"}],"steps":[{"key":"pair","label":"Pair a Mac"}]}}""",
    )

    @Test
    fun presentationBecomesAGateOrAnOverlayAndUnusableOnesDrawNothing() {
        // The kind matches regardless of case, and a missing body becomes "".
        val gate = renderPlan(entitlement("GATE"))!!
        assertTrue(gate.isGate)
        assertEquals("" to EntitlementAction.UPGRADE, gate.body to gate.primary?.action)
        // Both get-mac-app spellings collapse into one entry that carries the url given by the
        // second. "teleport" is dropped and "SIGN-OUT" is accepted.
        assertEquals(listOf(EntitlementAction.GET_MAC_APP, EntitlementAction.SIGN_OUT), gate.secondary.map { it.action })
        assertEquals("https://example.test/mac", gate.secondary[0].url)
        assertEquals(listOf("Reading history"), gate.keepsWorking)
        assertEquals(listOf(EntitlementRenderStep("pair", "Pair a Mac")), gate.steps)

        val sheet = renderPlan(entitlement("sheet"))!!
        assertFalse(sheet.isGate)
        assertEquals(EntitlementPresentationKind.SHEET, sheet.kind)

        // The kinds none, push and modal draw nothing, and neither does an entitlement with no
        // presentation.
        for (kind in listOf("none", "push", "modal")) assertNull(kind, renderPlan(entitlement(kind)))
        assertNull(renderPlan(AccountEntitlement.decode("""{"state":"active"}""")))
    }

    private object NoBilling : BillingClientWrapper {
        /**
         * Billing never connects, and every other member throws if reached.
         */
        override suspend fun connect() = false
        override suspend fun queryProducts(ids: List<String>): List<BillingProduct> = TODO()
        override suspend fun purchase(activity: Activity, productId: String): PurchaseResult = TODO()
        override suspend fun queryPurchases(): List<OwnedPurchase> = TODO()
        override fun disconnect() = TODO()
    }

    private object NoSource : SubscriptionSource {
        override suspend fun status(): SubscriptionStatus = TODO()
        override suspend fun createStripeMobileIntent(plan: String): StripeMobileIntent = TODO()
        override suspend fun verifyPlayPurchase(token: String, productId: String, packageName: String) = TODO()
    }

    /** The relay's refusal as the paywall reads it: status + body → store → refusal kind. */
    private fun refusalFor(code: Int, body: String): PaywallRefusal? {
        val store = SubscriptionStore(NoBilling, NoSource, "com.selderel.termio")
        // `assertOK` must throw for these bodies; the `!!` fails the test if it returns normally.
        val error = runCatching { ResponseMapping.assertOK(code, body) }.exceptionOrNull()!!
        assertTrue(store.presentPaywallIfNeeded(error))
        assertTrue(store.showPaywall.value)
        // The refusal is derived only from the four paywall fields that the store set.
        return paywallRefusal(store.paywallContext.value, store.paywallCap.value, store.paywallReason.value, store.paywallLimitKey.value)
    }

    @Test
    fun relayRefusalsMapToTheirPaywallReason() {
        // "trial_ended" in `reason` wins over the device-limit error.
        assertEquals(PaywallRefusal.TRIAL_ENDED, refusalFor(402, """{"error":"device_limit_reached","reason":"trial_ended","cap":1}"""))
        assertEquals(PaywallRefusal.PLAN_REQUIRED, refusalFor(402, """{"error":"pro_required","reason":"plan_required"}"""))
        // `limitKey` "paired_macs" picks the Mac limit over the plain device limit.
        assertEquals(PaywallRefusal.PAIRED_MAC_LIMIT, refusalFor(402, """{"error":"device_limit_reached","limitKey":"paired_macs","cap":2}"""))
        // A numeric cap, even 0, gives the counted device limit. A non-numeric cap, here under
        // "code", gives the count-free variant.
        assertEquals(PaywallRefusal.DEVICE_LIMIT, refusalFor(402, """{"error":"device_limit_reached","cap":0}"""))
        assertEquals(PaywallRefusal.DEVICE_LIMIT_NO_COUNT, refusalFor(402, """{"code":"device_limit_reached","cap":"two"}"""))
        // A 400 carrying `requiredTier` still opens the paywall, as the remote agent-team refusal.
        assertEquals(PaywallRefusal.REMOTE_AGENT_TEAM, refusalFor(400, """{"error":"team","requiredTier":"max"}"""))
        // The paywall opens, but no refusal kind fits, so the result is null.
        assertNull(refusalFor(402, """{"code":"402"}"""))

        val store = SubscriptionStore(NoBilling, NoSource, "com.selderel.termio")
        // A bare `HttpStatus(402)` with no body does not open the paywall.
        assertFalse(store.presentPaywallIfNeeded(RelayError.HttpStatus(402)))
        assertFalse(store.showPaywall.value)
    }
}
