package com.selderel.termio.store

import android.app.Activity
import com.selderel.termio.model.PlanTable
import com.selderel.termio.model.ProductIds
import com.selderel.termio.model.Tier
import com.selderel.termio.network.RelayError
import com.selderel.termio.store.billing.BillingClientWrapper
import com.selderel.termio.store.billing.BillingProduct
import com.selderel.termio.store.billing.PurchaseResult
import com.selderel.termio.store.stripe.StripePaymentLauncher
import com.selderel.termio.store.stripe.StripePaymentOutcome
import com.selderel.termio.telemetry.TelemetryClient
import com.selderel.termio.telemetry.TelemetryMetaValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Holds subscription and paywall state: loads the Play products -> [products], runs Play Billing
 * and Stripe purchases, verifies them with the relay and keeps [tier] in sync with the relay's
 * subscription status.
 */
class SubscriptionStore(
    private val billing: BillingClientWrapper,
    private val source: SubscriptionSource,
    private val packageName: String,
    coordinator: AccountResetCoordinator? = null,
    /** Whether Play Billing may be offered; checked before every product load. */
    private val playBillingEnabled: suspend () -> Boolean = { false },
) : AccountScopedStore {
    companion object {
        /**
         * One fen is a hundredth of a yuan and one yuan is 1,000,000 micros, so a fen is 10,000
         * micros. For example, ¥15 = 15,000,000 micros / 10,000 = 1500 fen.
         */
        private const val CNY_FEN_IN_MICROS = 10_000L
        private const val FLAG_CHECK_TIMEOUT_MS = 3_000L
        private const val PRODUCT_LOAD_TIMEOUT_MS = 5_000L
        private const val STRIPE_ACTIVATION_POLL_ATTEMPTS = 4
        private const val STRIPE_ACTIVATION_POLL_INTERVAL_MS = 1500L
        private const val VERIFY_TIMEOUT_MS = 35_000L

        /** Fixed CNY prices of the monthly plans sold through Stripe. */
        val STRIPE_PRODUCTS: List<BillingProduct> = listOf(
            BillingProduct("com.selderel.termio.pro.monthly", "Termio Pro", "¥15", isAnnual = false, priceAmountMicros = 15_000_000, priceCurrencyCode = "CNY"),
            BillingProduct("com.selderel.termio.max.monthly", "Termio Max", "¥25", isAnnual = false, priceAmountMicros = 25_000_000, priceCurrencyCode = "CNY"),
        )
    }

    // Registers this store with the coordinator, if one is given, as soon as it is constructed.
    init {
        coordinator?.register(this)
    }

    // This is used only to mark a verification timeout, so it can be logged separately from relay
    // and network failures.
    private data object VerificationTimedOut : Exception()

    // Null until start runs. Before then, resetForAccountChange clears state but launches no
    // reconcile.
    private var scope: CoroutineScope? = null

    private val _products = MutableStateFlow<List<BillingProduct>>(emptyList())
    val products: StateFlow<List<BillingProduct>> = _products.asStateFlow()

    /**
     * True when Play Billing is disabled, the flag check or the product query timed out,
     * the connection failed, or Play returned no products; the paywall then hides offerings.
     */
    private val _productsUnavailable = MutableStateFlow(false)
    val productsUnavailable: StateFlow<Boolean> = _productsUnavailable.asStateFlow()

    private val _tier = MutableStateFlow(Tier.FREE)
    val tier: StateFlow<Tier> = _tier.asStateFlow()

    private val _isPro = MutableStateFlow(false)
    val isPro: StateFlow<Boolean> = _isPro.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _purchaseError = MutableStateFlow<String?>(null)
    val purchaseError: StateFlow<String?> = _purchaseError.asStateFlow()

    /**
     * A purchase went through but the entitlement hasn't confirmed yet. Distinct from
     * [purchaseError] so the paywall can say "purchase received, activating" rather than
     * implying the money wasn't taken.
     */
    private val _verifyPending = MutableStateFlow(false)
    val verifyPending: StateFlow<Boolean> = _verifyPending.asStateFlow()

    private val _stripeActivationPending = MutableStateFlow(false)
    val stripeActivationPending: StateFlow<Boolean> = _stripeActivationPending.asStateFlow()

    private val _showPaywall = MutableStateFlow(false)
    val showPaywall: StateFlow<Boolean> = _showPaywall.asStateFlow()

    /** The gate that triggered the paywall; null for a plain open. */
    private val _paywallContext = MutableStateFlow<String?>(null)
    val paywallContext: StateFlow<String?> = _paywallContext.asStateFlow()

    /** Why the relay denied access; null when the paywall was opened without a relay error. */
    private val _paywallReason = MutableStateFlow<String?>(null)
    val paywallReason: StateFlow<String?> = _paywallReason.asStateFlow()

    /** The quota the relay named; null when it named none. */
    private val _paywallLimitKey = MutableStateFlow<String?>(null)
    val paywallLimitKey: StateFlow<String?> = _paywallLimitKey.asStateFlow()

    /** The quota's total, as the relay reported it. */
    private val _paywallCap = MutableStateFlow<Int?>(null)
    val paywallCap: StateFlow<Int?> = _paywallCap.asStateFlow()
    private val _paywallCapSeconds = MutableStateFlow<Int?>(null)
    val paywallCapSeconds: StateFlow<Int?> = _paywallCapSeconds.asStateFlow()
    private val _paywallUsedSeconds = MutableStateFlow<Int?>(null)
    val paywallUsedSeconds: StateFlow<Int?> = _paywallUsedSeconds.asStateFlow()

    /** When the quota resets, as the relay reported it. */
    private val _paywallResetAt = MutableStateFlow<String?>(null)
    val paywallResetAt: StateFlow<String?> = _paywallResetAt.asStateFlow()

    /** The plan comparison rows from the relay for [language]. */
    suspend fun loadPlanTable(language: String): PlanTable =
        source.planTable(language)

    // The product load and the tier reconcile run concurrently on the given scope.
    fun start(scope: CoroutineScope) {
        this.scope = scope
        scope.launch { loadProducts() }
        scope.launch { reconcileWithServer() }
    }

    /** Query the Play-Billing products, but only when [playBillingEnabled] confirms it in time.
     *  Always fail-closed: a disabled, failed or slow flag check, a failed connection or an
     *  empty result marks the products unavailable. */
    suspend fun loadProducts() {
        // Cleared at the start of each load, so a retry that succeeds drops an earlier unavailable
        // mark. A failed load leaves any previously loaded products in place.
        _productsUnavailable.value = false
        // A flag check that throws yields false, and one that times out yields null. Both fail the
        // `!= true` test below.
        val enabled = withTimeoutOrNull(FLAG_CHECK_TIMEOUT_MS) {
            runCatching { playBillingEnabled() }.getOrDefault(false)
        }
        if (enabled != true) {
            _productsUnavailable.value = true
            return
        }

        val loaded = withTimeoutOrNull(PRODUCT_LOAD_TIMEOUT_MS) {
            // A failed connection returns null from the timeout block, which is treated like an
            // empty result.
            if (!billing.connect()) return@withTimeoutOrNull null
            runCatching { billing.queryProducts(ProductIds.ALL) }.getOrNull()
        }
        if (loaded.isNullOrEmpty()) {
            _productsUnavailable.value = true
        } else {
            // The products are ordered by sortKey so the paywall lists them in a stable order.
            _products.value = loaded.sortedBy { it.sortKey }
        }
    }

    /**
     * Reconcile the cached [tier] with the relay's subscription status so it can't drift.
     *
     * A recognised tier from the relay wins; otherwise a paid plan with an active or trial
     * status counts as Pro and anything else as FREE. A failed request keeps the current tier,
     * so a transient outage never locks the user out.
     */
    suspend fun reconcileWithServer() {
        // A failed status request leaves the current tier unchanged.
        runCatching { source.status() }.onSuccess { s ->
            val tier = when (s.tier) {
                "max" -> Tier.MAX
                "pro" -> Tier.PRO
                "free" -> Tier.FREE
                else -> null
            } ?: // No recognised tier: fall back to the plan and its status.
                if (s.plan != "free" && (s.status == "active" || s.status == "trial")) Tier.PRO else Tier.FREE
            setTier(tier)
        }
    }

    // isPro is true for both PRO and MAX, so it means "any paid tier".
    private fun setTier(t: Tier) { _tier.value = t; _isPro.value = t != Tier.FREE }

    fun dismissPaywall() { _showPaywall.value = false }

    /** Open the paywall, optionally tagged with the [context] gate. */
    fun requestPaywall(context: String? = null) {
        // The relay details from an earlier denial are cleared, so a plain open never shows a
        // stale quota.
        _paywallContext.value = context
        _paywallReason.value = null
        _paywallLimitKey.value = null
        _paywallCap.value = null
        _paywallCapSeconds.value = null
        _paywallUsedSeconds.value = null
        _paywallResetAt.value = null
        _showPaywall.value = true
    }

    /**
     * Open the paywall iff [error] is the relay's [RelayError.PaywallRequired] signal, carrying its
     * details into the paywall. Returns true when the paywall was presented, false for any other error.
     */
    fun presentPaywallIfNeeded(error: Throwable): Boolean {
        // Other errors leave all paywall state untouched.
        if (error !is RelayError.PaywallRequired) return false
        _paywallContext.value = error.key
        _paywallReason.value = error.reason
        _paywallLimitKey.value = error.limitKey
        _paywallCap.value = error.cap
        _paywallCapSeconds.value = error.capSeconds
        _paywallUsedSeconds.value = error.usedSeconds
        _paywallResetAt.value = error.resetAt
        _showPaywall.value = true
        return true
    }

    /**
     * Clear every field a previous account can populate, then reconcile the tier for the
     * new account. Product listings may remain.
     */
    override fun resetForAccountChange() {
        clearEntitlementState()
        // The reconcile runs asynchronously, so the tier reads FREE until the relay answers.
        scope?.launch { reconcileWithServer() }
    }

    /** Clear the previous account's state synchronously, then reconcile the tier for the new one. */
    suspend fun reloadForIdentityChange() {
        // Unlike resetForAccountChange, this suspends until the new account's tier is known.
        clearEntitlementState()
        reconcileWithServer()
    }

    private fun clearEntitlementState() {
        setTier(Tier.FREE)
        _showPaywall.value = false
        _paywallContext.value = null
        _paywallReason.value = null
        _paywallLimitKey.value = null
        _paywallCap.value = null
        _paywallCapSeconds.value = null
        _paywallUsedSeconds.value = null
        _paywallResetAt.value = null
        _verifyPending.value = false
        _stripeActivationPending.value = false
        _purchaseError.value = null
    }

    /** Launch the Play-Billing sheet for [product], verify server-side, then refresh [tier].
     *  Every terminal state (Success/Pending/Cancelled/Error) clears [isLoading] exactly
     *  once via the finally. */
    suspend fun purchase(activity: Activity, product: BillingProduct) {
        // Clears leftovers from a previous attempt so the paywall reflects only this purchase.
        _isLoading.value = true
        _purchaseError.value = null
        _verifyPending.value = false
        try {
            val result = billing.purchase(activity, product.id)
            applyPurchaseResult(result)
        } finally {
            _isLoading.value = false
        }
    }

    /** Turns a Play Billing result into an entitlement or a message for the paywall. */
    internal suspend fun applyPurchaseResult(result: PurchaseResult) {
        when (result) {
            is PurchaseResult.Success -> grantAndVerify(result.purchaseToken, result.productId)
            // A pending purchase isn't granted yet; tell the user it activates once approved.
            is PurchaseResult.Pending ->
                _purchaseError.value = "Your purchase is pending approval and will activate once approved."
            is PurchaseResult.Cancelled -> { /* user backed out; no error */ }
            is PurchaseResult.Error -> _purchaseError.value = result.message
        }
    }

    /**
     * Restore Purchases. Pulls the user's owned purchases from Play Billing, re-verifies each
     * token with the relay, then reconciles [tier] with the relay's subscription status so a
     * new device regains its plan without buying again.
     */
    suspend fun restorePurchases() {
        _isLoading.value = true
        _purchaseError.value = null
        try {
            // A failed query is treated as owning nothing. In that case verifyPending is never
            // raised.
            val purchases = runCatching { billing.queryPurchases() }.getOrElse { emptyList() }
            for (p in purchases) {
                // A failed verification of one purchase doesn't stop the others.
                runCatching { source.verifyPlayPurchase(p.purchaseToken, p.productId, packageName) }
            }
            reconcileWithServer()
            // Pending is raised only when owned purchases exist but the relay still reports no
            // paid tier.
            if (purchases.isNotEmpty() && !_isPro.value) {
                _verifyPending.value = true
            }
        } finally {
            _isLoading.value = false
        }
    }

    /**
     * Grant the entitlement for a successful purchase: unlock the product's tier at once, then
     * verify the token with the relay and refresh the tier from the relay's subscription status.
     * If the entitlement doesn't confirm afterwards, [verifyPending] is raised so the paywall can
     * say the purchase was received and is activating.
     */
    private suspend fun grantAndVerify(token: String, productId: String) {
        // Optimistic unlock; reconcileWithServer below keeps it only if the relay confirms it.
        val tier = when (productId) {
            "com.selderel.termio.max.monthly", "com.selderel.termio.max.annual" -> Tier.MAX
            else -> Tier.PRO
        }
        // The product's tier is shown before the relay answers. The reconcile on either path then
        // replaces it with the relay's view.
        setTier(tier)
        try {
            // The verify call gets up to VERIFY_TIMEOUT_MS. Any exception it throws skips straight
            // to the catch.
            val verified = withTimeoutOrNull(VERIFY_TIMEOUT_MS) {
                source.verifyPlayPurchase(token, productId, packageName)
                true
            }
            // A timeout comes back as null rather than an exception. Throwing here routes it
            // through the same catch, which logs it as "client_timeout".
            if (verified != true) throw VerificationTimedOut
            reconcileWithServer()
        } catch (e: Exception) {
            // Failure telemetry carries only a category code and the tier, never the token.
            TelemetryClient.log("iap_verify_failed", verificationFailureCode(e), meta = mapOf("tier" to TelemetryMetaValue.Str(tier.name.lowercase())))
            // Keep [isPro] only if a confirmed entitlement raised it.
            reconcileWithServer()
        }
        // This runs after both the success and failure paths. It raises pending whenever the
        // optimistic tier did not survive reconciliation.
        if (!_isPro.value) _verifyPending.value = true
    }

    private fun verificationFailureCode(error: Exception): String = when {
        // VerificationTimedOut is a single object, so an equality check identifies it.
        error == VerificationTimedOut -> "client_timeout"
        error is RelayError.HttpStatus -> "relay_http_${error.code}"
        else -> "network_or_decode"
    }

    /**
     * Buy the monthly plan [productId] through Stripe: the relay creates a payment intent,
     * [launcher] presents it, and a completed payment waits for the entitlement to activate.
     */
    suspend fun purchaseViaStripe(
        productId: String,
        launcher: StripePaymentLauncher,
    ) {
        _isLoading.value = true
        _purchaseError.value = null
        _stripeActivationPending.value = false
        try {
            // relayPlanFor throws for any id other than the two monthly plans. The catch below
            // then shows its message as the purchase error.
            val intent = source.createStripeMobileIntent(relayPlanFor(productId))
            // Only present the payment sheet when the relay's amount matches the local price.
            val pinnedFen = STRIPE_PRODUCTS.firstOrNull { it.id == productId }
                ?.priceAmountMicros?.div(CNY_FEN_IN_MICROS)?.toInt()
            // A missing local price also counts as a mismatch. The early return still runs the
            // finally, so isLoading is cleared.
            if (pinnedFen == null || intent.amountFen != pinnedFen) {
                _purchaseError.value = "The payment price changed. Refresh the plans and try again."
                return
            }
            // This suspends until the payment sheet reports completion, cancellation or failure.
            val outcome = launcher.presentAndAwait(intent.clientSecret, intent.publishableKey)
            applyStripeResult(outcome)
        } catch (e: Exception) {
            // A null exception message falls back to a generic retry prompt.
            _purchaseError.value = e.message ?: "Could not start payment. Please try again."
        } finally {
            _isLoading.value = false
        }
    }

    private fun relayPlanFor(productId: String): String =
        if (productId == "com.selderel.termio.pro.monthly") {
            "pro_monthly"
        } else if (productId == "com.selderel.termio.max.monthly") {
            "max_monthly"
        } else {
            throw IllegalArgumentException("Only monthly subscriptions are available")
        }

    /** A completed payment waits for activation; a failure is shown; a cancel is silent. */
    internal suspend fun applyStripeResult(outcome: StripePaymentOutcome) {
        when (outcome) {
            is StripePaymentOutcome.Completed -> awaitStripeActivation()
            is StripePaymentOutcome.Canceled -> Unit
            is StripePaymentOutcome.Failed -> _purchaseError.value = outcome.message
        }
    }

    /** Polls the relay a few times for the entitlement after a completed payment; if it
     *  hasn't appeared by then, reports activation as pending. */
    private suspend fun awaitStripeActivation() {
        // There are four status checks with three waits of 1500 ms between them, about 4.5 s of
        // waiting plus request time.
        repeat(STRIPE_ACTIVATION_POLL_ATTEMPTS) { attempt ->
            reconcileWithServer()
            if (_isPro.value) return
            // There is no wait after the last attempt.
            if (attempt < STRIPE_ACTIVATION_POLL_ATTEMPTS - 1) {
                kotlinx.coroutines.delay(STRIPE_ACTIVATION_POLL_INTERVAL_MS)
            }
        }
        // This is reached only when every attempt came back without a paid tier.
        if (!_isPro.value) _stripeActivationPending.value = true
    }
}
