/*
 * Renders the subscription paywall. PaywallScreen collects the SubscriptionStore's flows as
 * Compose state and picks a title and subtitle from the entitlement and from why the paywall was
 * opened. It lists plan cards that start a Google Play purchase, or a Stripe checkout when the
 * store reports Play products unavailable. Purchase, restore and Stripe calls run on the
 * composition's coroutine scope, and the store's loading, error and pending flows feed back into
 * the cards and footers. paywallRefusal maps the open cause to a refusal kind, and paywallSubtitle
 * consults it in a fixed priority order. Tapping the summary card opens the PlansScreen overlay on
 * top.
 */
package com.selderel.termio.ui.subscription

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selderel.termio.R
import com.selderel.termio.model.AccountEntitlement
import com.selderel.termio.model.Tier
import com.selderel.termio.store.SubscriptionStore
import com.selderel.termio.store.billing.BillingProduct
import com.selderel.termio.ui.designsystem.TermioButtonRole
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioStatusDotKind
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.designsystem.TermioButton
import com.selderel.termio.ui.designsystem.TermioCard
import com.selderel.termio.ui.designsystem.TermioCardVariant
import com.selderel.termio.ui.designsystem.TermioStatusDot
import com.selderel.termio.ui.designsystem.glassSurface
import com.selderel.termio.ui.designsystem.GlassBackground
import com.selderel.termio.ui.designsystem.isGlassChromeActive
import com.selderel.termio.ui.designsystem.termioTopBarInsets
import com.selderel.termio.ui.designsystem.LocalHazeState
import com.selderel.termio.ui.testTagId
import kotlinx.coroutines.launch

/** Walks the ContextWrapper chain up to the hosting Activity, or null if there is none. */
private fun Context.findActivity(): Activity? {
    // Compose's LocalContext can be a wrapper, such as a themed context, around the Activity, so
    // the loop unwraps baseContext one level at a time.
    var current = this
    while (current is ContextWrapper) {
        // An Activity is itself a ContextWrapper, so it must be tested before unwrapping, or the
        // loop would step past it.
        if (current is Activity) return current
        current = current.baseContext
    }
    // Reached when the chain ends in a base context that is not a ContextWrapper, as with an
    // Application context. The Play purchase click then does nothing, because onPlanClick only
    // launches inside ?.let.
    return null
}

/**
 * Full-screen subscription paywall: the plan cards with purchase status over a
 * glass background, and the all-plans overlay ([PlansScreen]) on top when open.
 */
@Composable
fun PaywallScreen(
    store: SubscriptionStore,
    onDismiss: () -> Unit,
    termsUrl: String,
    privacyUrl: String,
    entitlement: AccountEntitlement? = null,
) {
    // Used only inside the Play plan click, to find the Activity that store.purchase needs.
    val context = LocalContext.current
    // The scope is tied to this composition, so purchase, restore and Stripe coroutines launched
    // from clicks are cancelled if the paywall leaves composition.
    val scope = rememberCoroutineScope()
    // Each collectAsState below turns a store flow into state, so any emission recomposes the
    // screen with the new value.
    val tier by store.tier.collectAsState()
    val products by store.products.collectAsState()
    val productsUnavailable by store.productsUnavailable.collectAsState()
    // This one flag is the "busy" state everywhere. It blocks plan card clicks, swaps prices for
    // spinners, shows the restore button as loading and is passed to the Stripe cards.
    val purchaseInFlight by store.isLoading.collectAsState()
    val purchaseError by store.purchaseError.collectAsState()
    // Read only by the Play footer's pending message. The Stripe path uses stripeActivationPending
    // instead.
    val purchasePending by store.verifyPending.collectAsState()
    val stripeActivationPending by store.stripeActivationPending.collectAsState()
    // These four values (context, reason, limit key, cap) are the inputs to paywallSubtitle and,
    // through it, paywallRefusal. They describe why the paywall was opened.
    val paywallContext by store.paywallContext.collectAsState()
    val paywallReason by store.paywallReason.collectAsState()
    val paywallLimitKey by store.paywallLimitKey.collectAsState()
    val paywallCap by store.paywallCap.collectAsState()
    // Created during composition, before any click happens, and passed to purchaseViaStripe each
    // time a Stripe plan is tapped.
    val stripeLauncher = rememberStripePaymentLauncher()
    // Whether the all-plans overlay is open.
    val showAllPlans = remember { mutableStateOf(false) }

    // Pro-trial benefits from the plan table for the current locale; empty when loading fails.
    val benefitsLocale = LocalConfiguration.current.locales[0]
    // Keyed on the locale, so a locale change throws away the old list and starts again from empty
    // until the new load finishes.
    val proBenefits = remember(benefitsLocale) { mutableStateOf<List<String>>(emptyList()) }
    // Restarts whenever the locale changes, which cancels any load still running for the previous
    // locale.
    LaunchedEffect(benefitsLocale) {
        // Any failure from loading or parsing the plan table becomes an empty list, which hides
        // the trial benefits block instead of surfacing an error.
        proBenefits.value = runCatching {
            proTrialBenefits(store.loadPlanTable(benefitsLocale.toLanguageTag()))
        }.getOrDefault(emptyList())
    }

    // Refresh the subscription state from the server once when the paywall opens.
    LaunchedEffect(Unit) { store.reconcileWithServer() }

    // These are exact id matches against the monthly ids. Until the store has loaded products,
    // both lists are empty and ProductCards shows its pulsing placeholder in each section.
    val proPlans = products.filter { it.id == "com.selderel.termio.pro.monthly" }
    val maxPlans = products.filter { it.id == "com.selderel.termio.max.monthly" }
    // Pro tier granted by an active trial on a free paid tier.
    val isProTrial = entitlement != null &&
        entitlement.tier == "pro" &&
        entitlement.paidTier == "free" &&
        entitlement.trial.state == "active"
    // The trial check comes first, so a Pro trial on a free paid tier gets the trial title
    // whatever the store tier says. Any tier other than MAX, FREE included, falls through to
    // "Termio Pro".
    val screenTitle = when {
        isProTrial -> stringResource(R.string.settings_pro_trial)
        tier == Tier.MAX -> "Termio Max"
        else -> "Termio Pro"
    }

    // Back dismisses the paywall only while the all-plans overlay is closed.
    BackHandler(enabled = !showAllPlans.value, onBack = onDismiss)

    // The Box stacks its children in order, so the PlansScreen overlay emitted after
    // GlassBackground draws over the whole paywall.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(TermioTokens.bgBase),
    ) {
        GlassBackground {
            Column(modifier = Modifier.fillMaxSize()) {
                // The subtitle is recomputed on every recomposition from the latest paywall flows.
                // A change in the store's reason or context updates it in place.
                PlansHeader(title = screenTitle, subtitle = paywallSubtitle(tier, paywallContext, paywallCap, paywallReason, paywallLimitKey), onDismiss = onDismiss)
                // One lazy list holds the summary card, plan sections, trial benefits, tier status
                // card and legal links, in that order.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = TermioSpacing.lg)
                        .testTagId("paywall-all-plans"),
                ) {
                    item {
                        // The only entry point to the all-plans overlay. The click just flips
                        // showAllPlans, and the overlay renders at the bottom of this Box.
                        TermioCard(
                            variant = TermioCardVariant.INTERACTIVE,
                            modifier = Modifier
                                .padding(vertical = TermioSpacing.sm)
                                .testTagId("paywall-plan-summary"),
                            onClick = { showAllPlans.value = true },
                        ) {
                            Column(verticalArrangement = Arrangement.spacedBy(TermioSpacing.xs)) {
                                Text(stringResource(R.string.subscription_upgrade_pro), style = TermioType.headingMd.copy(color = TermioTokens.fgPrimary))
                                Text(
                                    stringResource(R.string.subscription_unlimited_summary),
                                    style = TermioType.caption.copy(color = TermioTokens.fgMuted),
                                )
                                Text(
                                    stringResource(R.string.subscription_compare_plans),
                                    style = TermioType.bodySm.copy(color = TermioTokens.accent),
                                )
                            }
                        }
                    }
                    item {
                        // useStripe follows productsUnavailable, which switches the whole section
                        // to Stripe checkout. Play clicks need an Activity and are dropped without
                        // one. Restore and Stripe clicks launch directly on the scope.
                        AllPlansSection(
                            proPlans = proPlans,
                            maxPlans = maxPlans,
                            useStripe = productsUnavailable,
                            busy = purchaseInFlight,
                            purchaseError = purchaseError,
                            purchasePending = purchasePending,
                            stripeActivationPending = stripeActivationPending,
                            onPlanClick = { product ->
                                context.findActivity()?.let { activity ->
                                    scope.launch { store.purchase(activity, product) }
                                }
                            },
                            onRestore = { scope.launch { store.restorePurchases() } },
                            onStripePlanClick = { product ->
                                scope.launch { store.purchaseViaStripe(product.id, stripeLauncher) }
                            },
                        )
                    }
                    // Trial benefits from the plan table; no bullets when the list is empty.
                    if (proBenefits.value.isNotEmpty()) {
                        // Added to the list only when the plan table yielded at least one benefit.
                        // While loading, or after a failed load, this item is absent.
                        item {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = TermioSpacing.md)
                                    .testTagId("paywall-trial-benefits"),
                                verticalArrangement = Arrangement.spacedBy(TermioSpacing.xs),
                            ) {
                                Text(
                                    stringResource(R.string.trial_ends_body),
                                    style = TermioType.bodySm.copy(color = TermioTokens.fgMuted),
                                )
                                // Each benefit becomes its own bulleted Text, in the order
                                // proTrialBenefits returned them.
                                for (benefit in proBenefits.value) {
                                    Text(
                                        "• $benefit",
                                        style = TermioType.bodySm.copy(color = TermioTokens.fgMuted),
                                    )
                                }
                            }
                        }
                    }
                    // Only a store tier of exactly PRO adds this card. FREE and any other tier
                    // show no status card.
                    if (tier == Tier.PRO) {
                        item { ProStatusCard() }
                    }
                    // Checked separately from PRO, so at most one status card appears, because
                    // tier holds a single value.
                    if (tier == Tier.MAX) {
                        item { MaxStatusCard() }
                    }
                    item {
                        // The gap is centred horizontally, so the two links sit together in the
                        // middle of the row rather than at its edges.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = TermioSpacing.md),
                            horizontalArrangement = Arrangement.spacedBy(TermioSpacing.md, Alignment.CenterHorizontally),
                        ) {
                            // The labels are fixed English strings, while the URLs come from the
                            // caller. LinkText opens them in an external viewer.
                            LinkText("Terms", termsUrl)
                            LinkText("Privacy", privacyUrl)
                        }
                    }
                }
            }
        }

        // The overlay's onBack only clears the flag. The paywall's BackHandler is disabled while
        // the overlay is shown, so the back key does not dismiss the paywall underneath it. The
        // entitlement's raw tier id and the trial flag let PlansScreen mark the current plan
        // during a trial.
        if (showAllPlans.value) {
            PlansScreen(
                currentTier = tier,
                loadPlanTable = { lang -> store.loadPlanTable(lang) },
                onBack = { showAllPlans.value = false },
                currentTierIdOverride = entitlement?.tier,
                trialActive = isProTrial,
            )
        }
    }
}

/** Maps the cause the paywall was opened for to a refusal kind, or null when none applies. */
fun paywallRefusal(
    context: String?,
    cap: Int?,
    reason: String? = null,
    limitKey: String? = null,
): PaywallRefusal? = when {
    // The explicit reason is checked before limitKey and context, so it wins. For example, reason
    // "trial_ended" with context "device_limit_reached" yields TRIAL_ENDED.
    reason == "trial_ended" -> PaywallRefusal.TRIAL_ENDED
    reason == "plan_required" -> PaywallRefusal.PLAN_REQUIRED
    // The limit key outranks context, so a paired-Mac limit wins over a device-limit context.
    limitKey == "paired_macs" -> PaywallRefusal.PAIRED_MAC_LIMIT
    // The same context splits on whether a cap is known. A cap of 3 gives DEVICE_LIMIT, and a null
    // cap gives DEVICE_LIMIT_NO_COUNT.
    context == "device_limit_reached" -> if (cap != null) {
        PaywallRefusal.DEVICE_LIMIT
    } else {
        PaywallRefusal.DEVICE_LIMIT_NO_COUNT
    }
    // Three different contexts collapse into one refusal kind. Any other context, "meter_exceeded"
    // included, and the all-null case fall through to null.
    context in setOf("not_entitled", "max_required", "remote_agent_team_required") ->
        PaywallRefusal.REMOTE_AGENT_TEAM
    else -> null
}

/**
 * The branch order is the priority. Explicit refusals come first, then a MAX tier short-circuits
 * to the generic subtitle before the remote-agent check. For example, a MAX user opened with
 * context "max_required" sees plans_subtitle, not the remote agent team text.
 */
@Composable
private fun paywallSubtitle(
    tier: Tier,
    context: String?,
    cap: Int?,
    reason: String?,
    limitKey: String?,
): String = when {
    paywallRefusal(context, cap, reason, limitKey) == PaywallRefusal.TRIAL_ENDED ->
        stringResource(R.string.trial_ended_body)
    paywallRefusal(context, cap, reason, limitKey) == PaywallRefusal.PLAN_REQUIRED ->
        stringResource(R.string.trial_phone_pairing_blocked)
    paywallRefusal(context, cap, reason, limitKey) == PaywallRefusal.PAIRED_MAC_LIMIT ->
        stringResource(R.string.paywall_paired_mac_limit)
    // DEVICE_LIMIT is only returned when cap is non-null, so the number formatted into the string
    // here is the cap itself.
    paywallRefusal(context, cap, reason, limitKey) == PaywallRefusal.DEVICE_LIMIT ->
        stringResource(R.string.paywall_device_limit, cap ?: 1)
    paywallRefusal(context, cap, reason, limitKey) == PaywallRefusal.DEVICE_LIMIT_NO_COUNT ->
        stringResource(R.string.paywall_device_limit_no_count)
    tier == Tier.MAX -> stringResource(R.string.plans_subtitle)
    paywallRefusal(context, cap, reason, limitKey) == PaywallRefusal.REMOTE_AGENT_TEAM ->
        stringResource(R.string.paywall_remote_agent_team)
    // Reached only when no refusal matched. PRO users with an exceeded meter get a fixed English
    // line instead of a string resource.
    tier == Tier.PRO && context == "meter_exceeded" ->
        "You've reached your daily streaming limit."
    // PRO users opened for any other unmatched cause see the generic plans subtitle.
    tier == Tier.PRO -> stringResource(R.string.plans_subtitle)
    // Non-PRO, non-MAX tiers, such as FREE, get the same meter text. Anything else ends at the
    // generic subtitle.
    context == "meter_exceeded" -> "You've reached your daily streaming limit."
    else -> stringResource(R.string.plans_subtitle)
}

/**
 * The Pro and Max plan cards with the shared restore footer, or the Stripe
 * purchase section instead when [useStripe] is set.
 */
@Composable
private fun AllPlansSection(
    proPlans: List<BillingProduct>,
    maxPlans: List<BillingProduct>,
    useStripe: Boolean,
    busy: Boolean,
    purchaseError: String?,
    purchasePending: Boolean,
    stripeActivationPending: Boolean,
    onPlanClick: (BillingProduct) -> Unit,
    onRestore: () -> Unit,
    onStripePlanClick: (BillingProduct) -> Unit,
) {
    val accent = TermioTokens.accent
    val dividerColor = TermioTokens.borderSoft

    // The Stripe branch ignores the store's Play product lists and filters the static
    // STRIPE_PRODUCTS by the same monthly ids. It also omits the restore footer. The early return
    // keeps the Play layout from being drawn as well.
    if (useStripe) {
        StripePurchaseSection(
            proPlans = SubscriptionStore.STRIPE_PRODUCTS.filter { it.id == "com.selderel.termio.pro.monthly" },
            maxPlans = SubscriptionStore.STRIPE_PRODUCTS.filter { it.id == "com.selderel.termio.max.monthly" },
            busy = busy,
            purchaseError = purchaseError,
            activationPending = stripeActivationPending,
            onSelect = onStripePlanClick,
        )
        return
    }

    // Both Play sections are always drawn, each with its badge. An empty list shows a placeholder
    // instead of hiding the section.
    Column(verticalArrangement = Arrangement.spacedBy(TermioSpacing.lg)) {
        // Pro section
        Column(verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm)) {
            SectionBadge(
                title = "Termio Pro",
                subtitle = stringResource(R.string.plans_subtitle),
            )
            // Pro and Max cards share the same busy flag and click handler, so one purchase in
            // flight disables every card.
            ProductCards(
                plans = proPlans,
                busy = busy,
                onSelect = onPlanClick,
            )
        }

        // divider between Pro and Max
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Two weighted boxes split the leftover width equally, which centres the "or" label
            // between two hairline rules.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(0.5.dp)
                    .background(dividerColor),
            )
            Text(
                stringResource(R.string.word_or),
                modifier = Modifier.padding(horizontal = TermioSpacing.sm),
                style = TermioType.caption.copy(color = TermioTokens.fgMuted),
            )
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(0.5.dp)
                    .background(dividerColor),
            )
        }

        // Max section
        Column(verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm)) {
            SectionBadge(
                title = "Termio Max",
                subtitle = stringResource(R.string.plans_subtitle),
            )
            ProductCards(
                plans = maxPlans,
                busy = busy,
                onSelect = onPlanClick,
            )
        }

        // Placed after both sections, so Play pending and error messages and the restore button
        // apply to either plan.
        SharedPurchaseFooter(
            purchaseError = purchaseError,
            purchasePending = purchasePending,
            busy = busy,
            onRestore = onRestore,
        )
    }
}

/**
 * Stripe checkout layout: the Play-unavailable notice, then the Pro and Max cards shown only for
 * non-empty lists, then activation, error and billing notes. There is no restore button here.
 */
@Composable
private fun StripePurchaseSection(
    proPlans: List<BillingProduct>,
    maxPlans: List<BillingProduct>,
    busy: Boolean,
    purchaseError: String?,
    activationPending: Boolean,
    onSelect: (BillingProduct) -> Unit,
) {
    val dividerColor = TermioTokens.borderSoft
    Column(verticalArrangement = Arrangement.spacedBy(TermioSpacing.lg)) {
        // Always first, explaining why checkout is going through Stripe rather than Play.
        PlayUnavailableNote()
        // Each section is drawn only when it has products, unlike the Play layout, which shows
        // placeholders.
        if (proPlans.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm)) {
                SectionBadge(
                    title = "Termio Pro",
                    subtitle = stringResource(R.string.plans_subtitle),
                )
                ProductCards(
                    plans = proPlans,
                    busy = busy,
                    onSelect = onSelect,
                )
            }
        }
        // The "or" divider appears only when both sections are present, so a single section never
        // has a dangling divider.
        if (proPlans.isNotEmpty() && maxPlans.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(0.5.dp)
                        .background(dividerColor),
                )
                Text(
                    stringResource(R.string.word_or),
                    modifier = Modifier.padding(horizontal = TermioSpacing.sm),
                    style = TermioType.caption.copy(color = TermioTokens.fgMuted),
                )
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(0.5.dp)
                        .background(dividerColor),
                )
            }
        }
        if (maxPlans.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm)) {
                // When only Max is offered, the upgrade-to-Max badge replaces the missing Pro
                // heading. When Pro is present, the Max cards follow the divider without a badge
                // of their own.
                if (proPlans.isEmpty()) {
                    SectionBadge(
                        title = stringResource(R.string.subscription_upgrade_max),
                        subtitle = stringResource(R.string.subscription_unlimited_summary),
                    )
                }
                ProductCards(
                    plans = maxPlans,
                    busy = busy,
                    onSelect = onSelect,
                )
            }
        }
        // Shown while the store waits for a Stripe purchase to activate, in the warning colour.
        if (activationPending) {
            Text(
                stringResource(R.string.billing_activating),
                modifier = Modifier.fillMaxWidth(),
                style = TermioType.bodySm.copy(color = TermioTokens.statusWarn),
                textAlign = TextAlign.Center,
            )
        }
        // Copying into a local val lets the null check smart-cast the value to String for Text.
        val errorText = purchaseError
        if (errorText != null) {
            Text(
                errorText,
                modifier = Modifier.fillMaxWidth(),
                style = TermioType.bodySm.copy(color = TermioTokens.statusErr),
                textAlign = TextAlign.Center,
            )
        }
        // A billing note that is always shown at the bottom of the Stripe layout.
        Text(
            stringResource(R.string.billing_stripe),
            modifier = Modifier.fillMaxWidth(),
            style = TermioType.caption.copy(color = TermioTokens.fgMuted),
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun ProStatusCard() {
    // Shows just the plan name as a static card, with no actions.
    TermioCard {
        Text(
            "Termio Pro",
            style = TermioType.headingSm.copy(color = TermioTokens.fgPrimary),
        )
    }
}

@Composable
private fun MaxStatusCard() {
    // Like the Pro card, but followed by a note about managing the subscription through Play.
    Column(verticalArrangement = Arrangement.spacedBy(TermioSpacing.lg)) {
        TermioCard {
            Text(
                "Termio Max",
                style = TermioType.headingSm.copy(color = TermioTokens.fgPrimary),
            )
        }
        Text(
            stringResource(R.string.billing_manage_play),
            modifier = Modifier.fillMaxWidth(),
            style = TermioType.caption.copy(color = TermioTokens.fgMuted),
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun SectionBadge(title: String, subtitle: String) {
    val accent = TermioTokens.accent
    // Title and subtitle sit side by side on one row, vertically centred, rather than stacked.
    Row(
        horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            style = TermioType.headingSm.copy(color = TermioTokens.fgPrimary),
        )
        Text(
            subtitle,
            style = TermioType.caption.copy(color = TermioTokens.fgMuted),
        )
    }
}

@Composable
private fun ProductCards(
    plans: List<BillingProduct>,
    busy: Boolean,
    onSelect: (BillingProduct) -> Unit,
) {
    // An empty list reads as "still loading": an 80dp box with a pulsing info dot stands in for
    // the cards, and the early return skips the card column.
    if (plans.isEmpty()) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(80.dp),
            contentAlignment = Alignment.Center,
        ) {
            TermioStatusDot(kind = TermioStatusDotKind.INFO, pulse = true)
        }
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm)) {
        // Each card's click lambda captures its own product, so onSelect receives the product that
        // was tapped.
        plans.forEach { product ->
            PlanCard(
                product = product,
                busy = busy,
                onClick = { onSelect(product) },
            )
        }
    }
}

/** Notice that Google Play products are unavailable, shown at the top of the Stripe purchase section. */
@Composable
private fun PlayUnavailableNote() {
    val hazeState = LocalHazeState.current
    val shape = RoundedCornerShape(TermioRadius.lg)
    // Uses the glass surface when glass chrome is active and a flat elevated background otherwise.
    // Both use the same colour token.
    val surface = if (isGlassChromeActive()) {
        Modifier.glassSurface(TermioTokens.bgElevated)
    } else {
        Modifier.background(TermioTokens.bgElevated)
    }
    // Clip comes before the surface modifier, so the glass or flat background is cut to the
    // rounded shape.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .then(surface)
            .padding(TermioSpacing.lg)
            .testTagId("paywall-products-unavailable"),
        verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = Icons.Filled.Info,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = TermioTokens.fgMuted,
        )
        Text(
            stringResource(R.string.paywall_products_unavailable_title),
            style = TermioType.headingSm.copy(color = TermioTokens.fgPrimary),
            textAlign = TextAlign.Center,
        )
        Text(
            stringResource(R.string.paywall_products_unavailable_body),
            style = TermioType.bodySm.copy(color = TermioTokens.fgSecondary),
            textAlign = TextAlign.Center,
        )
        Text(
            stringResource(R.string.paywall_products_unavailable_cn),
            style = TermioType.caption.copy(color = TermioTokens.fgMuted),
            textAlign = TextAlign.Center,
        )
    }
}

/** Pending/error status of a Play purchase and the restore-purchases button. */
@Composable
private fun SharedPurchaseFooter(
    purchaseError: String?,
    purchasePending: Boolean,
    busy: Boolean,
    onRestore: () -> Unit,
) {
    // Messages stack above the restore button. Either message may be absent, and the button is
    // always present.
    Column(verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm)) {
        if (purchasePending) {
            Text(
                stringResource(R.string.billing_pending),
                style = TermioType.bodySm.copy(color = TermioTokens.statusWarn),
                textAlign = TextAlign.Center,
            )
        }
        // The local copy allows the smart cast from String? to String.
        val errorText = purchaseError
        if (errorText != null) {
            Text(
                errorText,
                modifier = Modifier.fillMaxWidth(),
                style = TermioType.bodySm.copy(color = TermioTokens.statusErr),
                textAlign = TextAlign.Center,
            )
        }
        // loading follows the shared busy flag, so the button shows progress during any purchase,
        // not only during a restore.
        TermioButton(
            role = TermioButtonRole.GHOST,
            loading = busy,
            onClick = onRestore,
            modifier = Modifier
                .fillMaxWidth()
                .testTagId("paywall-restore"),
        ) {
            Text("Restore purchases")
        }
    }
}

@Composable
private fun PlanCard(product: BillingProduct, busy: Boolean, onClick: () -> Unit) {
    // Card styling is derived from the product alone: the id decides the Max or Pro title, and
    // isAnnual decides the border, badge and caption.
    val cardColor = TermioTokens.bgElevated
    val accent = TermioTokens.accent
    // Only the two listed Max ids are titled Max. Any other id, including unknown ones, is
    // labelled Pro.
    val isMax = product.id == "com.selderel.termio.max.monthly" || product.id == "com.selderel.termio.max.annual"
    val planTitle = if (isMax) "Termio Max" else "Termio Pro"
    // Annual plans get a thicker accent border (1.5dp). Monthly plans get a 0.5dp soft border.
    val borderColor = if (product.isAnnual) accent else TermioTokens.borderSoft
    val borderWidth = if (product.isAnnual) 1.5f else 0.5f

    val cardShape = RoundedCornerShape(TermioRadius.md)
    // This is built from the same flags. For example, an annual Max product gets
    // "paywall-plan-max-annual", and a monthly Pro product gets "paywall-plan-pro-monthly".
    val revealedId = "paywall-plan-${if (isMax) "max" else "pro"}-${if (product.isAnnual) "annual" else "monthly"}"
    // clickable is attached only while not busy, so taps during a purchase or restore are not
    // delivered. The spinner below signals that state.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(cardShape)
            .glassSurface(cardColor)
            .drawBehind {
                drawRoundRect(
                    color = borderColor,
                    cornerRadius = CornerRadius(TermioRadius.md.toPx()),
                    style = Stroke(width = borderWidth.dp.toPx()),
                )
            }
            .then(if (!busy) Modifier.clickable(onClick = onClick) else Modifier)
            .testTagId(revealedId)
            .padding(TermioSpacing.lg),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f).padding(end = TermioSpacing.md),
                verticalArrangement = Arrangement.spacedBy(TermioSpacing.xs),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        planTitle,
                        style = TermioType.headingSm.copy(color = TermioTokens.fgPrimary),
                    )
                    // The "best value" pill appears only on annual plans, next to the title.
                    if (product.isAnnual) {
                        Text(
                            stringResource(R.string.billing_best_value),
                            modifier = Modifier
                                .clip(RoundedCornerShape(TermioRadius.xl))
                                .background(TermioTokens.accentSoft)
                                .padding(horizontal = TermioSpacing.sm, vertical = 2.dp),
                            style = TermioType.caption.copy(color = accent),
                        )
                    }
                }
                Text(
                    buildString {
                        // Monthly plans read "per month". Annual plans read "per year", plus the
                        // monthly equivalent when the product supplies one. For example, an
                        // equivalent of "$4.99" gives "per year ($4.99/mo)".
                        if (!product.isAnnual) append("per month")
                        else {
                            append("per year")
                            val eq = product.monthlyEquivalentFormattedPrice
                            if (eq != null) append(" ($eq/mo)")
                        }
                    },
                    style = TermioType.caption.copy(color = TermioTokens.fgMuted),
                    modifier = if (product.isAnnual) {
                        Modifier.testTagId("$revealedId-monthly-equivalent")
                    } else {
                        Modifier
                    },
                )
            }
            // While busy, a spinner takes the price's place, so prices are hidden on every card
            // during a purchase.
            if (busy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = accent,
                    strokeWidth = 2.dp,
                )
            } else {
                Text(
                    product.formattedPrice,
                    style = TermioType.headingMd.copy(color = TermioTokens.fgPrimary),
                    fontSize = 22.sp,
                )
            }
        }
    }
}

@Composable
private fun LinkText(label: String, url: String) {
    val context = LocalContext.current
    Text(
        label,
        modifier = Modifier.clickable {
            // runCatching swallows startActivity failures, such as no app to handle the URL, so
            // the tap does nothing instead of crashing.
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        },
        style = TermioType.caption.copy(color = TermioTokens.accent),
    )
}

/**
 * Paywall top bar: the title with its subtitle beneath, and a close button that calls [onDismiss].
 */
@Composable
private fun PlansHeader(title: String, subtitle: String, onDismiss: () -> Unit) {
    // The title column and close button share one row, and the end padding is smaller than the
    // start padding to leave room for the button.
    Row(
        modifier = Modifier
            .termioTopBarInsets()
            .padding(start = TermioSpacing.lg, top = TermioSpacing.sm, end = TermioSpacing.sm, bottom = TermioSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all leftover width, which pushes the close button to
        // the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(TermioSpacing.xs),
        ) {
            Text(
                title,
                style = TermioType.headingMd.copy(color = TermioTokens.fgPrimary),
                modifier = Modifier.testTagId("paywall-title"),
            )
            Text(
                subtitle,
                style = TermioType.bodySm.copy(color = TermioTokens.fgSecondary),
                modifier = Modifier.testTagId("paywall-subtitle"),
            )
        }
        // Closes the paywall through the same onDismiss callback that the paywall's back handler
        // uses.
        TermioButton(TermioButtonRole.GHOST, onClick = onDismiss, modifier = Modifier.testTagId("paywall-close")) {
            Text(stringResource(R.string.common_close))
        }
    }
}
