/*
 * Turns an account entitlement into one on-screen surface: a full-screen gate or onboarding card,
 * a compact top banner, or nothing, depending on the kind that renderPlan picks.
 * EntitlementRenderer keeps the UI state for each entitlement state and catalog version: a
 * dismissed flag, a phone waiting for confirmation, and an error message. Every CTA click goes
 * through handleAction into dispatchEntitlementAction, which calls the matching host callback. The
 * use-this-phone path stops at a confirmation alert, whose confirm runs the activation callback in
 * a coroutine and sends any failure text to a second alert. Gate and onboarding share the
 * EntitlementContent card body.
 */
package com.selderel.termio.ui.subscription

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString

import com.selderel.termio.R
import com.selderel.termio.model.AccountEntitlement
import com.selderel.termio.model.AccountPhoneDevice
import com.selderel.termio.ui.designsystem.TermioAlert
import com.selderel.termio.ui.designsystem.TermioBanner
import com.selderel.termio.ui.designsystem.TermioBannerKind
import com.selderel.termio.ui.designsystem.TermioButton
import com.selderel.termio.ui.designsystem.TermioButtonRole
import com.selderel.termio.ui.designsystem.TermioCard
import com.selderel.termio.ui.designsystem.TermioCardVariant
import com.selderel.termio.ui.designsystem.TermioSheet
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens

import kotlinx.coroutines.launch

@Composable
fun EntitlementRenderer(
    value: AccountEntitlement,
    callbacks: EntitlementActionCallbacks,
    modifier: Modifier = Modifier,
) {
    // When renderPlan yields null the composable returns at once, so neither the surface nor
    // either alert below is composed.
    val plan = renderPlan(value) ?: return

    // Keyed on both state and catalogVersion so a republished catalog reshows.
    var dismissed by remember(value.state, value.catalogVersion) {
        mutableStateOf(false)
    }
    // A non-null value opens the confirmation alert; it is set only by the USE_THIS_PHONE dispatch
    // and cleared on confirm or dismiss.
    var pendingPhone by remember(value.state, value.catalogVersion) {
        mutableStateOf<AccountPhoneDevice?>(null)
    }
    // Holds the text shown by the failure alert; null keeps that alert hidden.
    var actionError by remember(value.state, value.catalogVersion) {
        mutableStateOf<String?>(null)
    }
    // This scope belongs to the composition, so a running activation is cancelled if the renderer
    // leaves the screen.
    val coroutineScope = rememberCoroutineScope()

    fun dismiss() {
        dismissed = true
    }

    // DISMISS hides the surface here and is still dispatched, where it maps to no host callback,
    // so dismissal stays local to this composable.
    fun handleAction(action: EntitlementAction) {
        if (action == EntitlementAction.DISMISS) {
            dismiss()
        }
        dispatchEntitlementAction(
            action = action,
            entitlement = value,
            callbacks = callbacks,
            choosePhone = { pendingPhone = it },
            copyMacAppURL = callbacks.onGetMacApp,
        )
    }

    // The "Copy link" CTA copies the Mac app URL to the clipboard.
    val clipboard = LocalClipboardManager.current
    // Only the gate and onboarding surfaces receive this as onCopyMacApp for the Copy link button.
    // A GET_MAC_APP dispatch through handleAction passes its URL to callbacks.onGetMacApp instead.
    val onGetMacApp: (String) -> Unit = { url ->
        clipboard.setText(AnnotatedString(url))
    }

    // Once dismissed, the surface stays hidden until state or catalogVersion changes and resets
    // the flag. The alerts below are composed whatever this flag holds.
    if (!dismissed) {
        when (plan.kind) {
            // Gate / onboarding are full-bleed surfaces: pad for the status
            // bar and gesture bar.
            EntitlementPresentationKind.GATE -> {
                // The caller's modifier and state test tag go on the inset-padded shell, and the
                // inner gate gets a bare Modifier.
                EntitlementSurfaceContainer(
                    modifier.testTag("entitlement-state-${value.state}"),
                ) {
                    EntitlementGate(plan, ::handleAction, onGetMacApp, Modifier)
                }
            }
            EntitlementPresentationKind.ONBOARDING -> {
                EntitlementSurfaceContainer(
                    modifier.testTag("entitlement-state-${value.state}"),
                ) {
                    EntitlementOnboarding(plan, ::handleAction, onGetMacApp, Modifier)
                }
            }
            // Sheet, banner and line all present as a compact top banner.
            EntitlementPresentationKind.SHEET,
            EntitlementPresentationKind.BANNER,
            EntitlementPresentationKind.LINE,
            -> {
                EntitlementBanner(
                    plan,
                    onAction = ::handleAction,
                    modifier = modifier
                        .fillMaxWidth()
                        .windowInsetsPadding(WindowInsets.statusBars)
                        .padding(horizontal = TermioSpacing.md)
                        .testTag("entitlement-state-${value.state}"),
                )
            }
            // These kinds draw nothing here, though the alerts can still appear.
            EntitlementPresentationKind.NONE,
            EntitlementPresentationKind.PUSH,
            -> Unit
        }
    }

    // Confirm before switching to the other plan phone.
    val deviceToConfirm = pendingPhone
    // The message is null when there is no device or the device has no name, and both button
    // labels then fall back to "this phone".
    TermioAlert(
        title = stringResource(R.string.entitlement_use_phone_title),
        visible = deviceToConfirm != null,
        onDismiss = { pendingPhone = null },
        message = deviceToConfirm?.name?.let {
            stringResource(R.string.entitlement_use_phone_message, it)
        },
        confirmLabel = "Use ${deviceToConfirm?.name ?: "this phone"}",
        dismissLabel = "Keep ${deviceToConfirm?.name ?: "this phone"}",
        onConfirm = {
            val device = pendingPhone
            if (device != null) {
                // Clearing pendingPhone before launching closes the alert, and a repeated confirm
                // reads null and launches nothing.
                pendingPhone = null
                coroutineScope.launch {
                    // Clears the previous failure so an old message does not stay up while a new
                    // attempt runs.
                    actionError = null
                    // If the callback throws, the alert shows that text. Any exception with no
                    // message falls back to the generic text.
                    runCatching {
                        // A null result becomes an exception, so it takes the same path as a
                        // thrown failure and shows "Phone activation is unavailable in this
                        // build." An exception with a null message shows the generic text instead.
                        callbacks.onUseThisPhone(device)
                            ?: error("Phone activation is unavailable in this build.")
                    }.getOrElse { activationError ->
                        actionError = activationError.message ?: "This phone could not be activated right now."
                    }
                }
            }
        },
    )
    // Both the confirm and dismiss paths clear actionError, and that hides this alert.
    TermioAlert(
        title = stringResource(R.string.action_failed_title),
        visible = actionError != null,
        onDismiss = { actionError = null },
        message = actionError,
        confirmLabel = "Dismiss phone-use error",
        onConfirm = { actionError = null },
    )
}

/** Maps a wire severity onto the design system's banner tone. */
private fun String?.toBannerKind(): TermioBannerKind = when (this?.lowercase()) {
    "warning" -> TermioBannerKind.WARN
    "error", "blocking" -> TermioBannerKind.ERROR
    "info", "notice" -> TermioBannerKind.INFO
    else -> TermioBannerKind.NEUTRAL
}

/**
 * The compact, dismissible banner: a single top card over the workspace.
 */
@Composable
private fun EntitlementBanner(
    plan: EntitlementRenderPlan,
    onAction: (EntitlementAction) -> Unit,
    modifier: Modifier,
) {
    // The caller's modifier, with its width, status-bar inset and state tag, goes on this wrapper,
    // and the compact-banner tag is added on top.
    Box(modifier = modifier.testTag("entitlement-compact-banner")) {
        // The banner shows only the title and the primary CTA. Body, steps and secondary actions
        // are not shown. With no primary, the action label and handler are both null, while
        // dismiss always sends DISMISS.
        TermioBanner(
            text = plan.title,
            kind = plan.severity.toBannerKind(),
            actionLabel = plan.primary?.label,
            onAction = plan.primary?.let { primary -> { onAction(primary.action) } },
            modifier = plan.primary?.let { primary ->
                Modifier.testTag("entitlement-cta-${primary.action.name.lowercase()}")
            } ?: Modifier,
            onDismiss = { onAction(EntitlementAction.DISMISS) },
        )
    }
}

@Composable
private fun EntitlementOnboarding(
    plan: EntitlementRenderPlan,
    onAction: (EntitlementAction) -> Unit,
    onCopyMacApp: (String) -> Unit,
    modifier: Modifier,
) {
    // Uses the same layout as EntitlementGate; only the presentation kind chosen by the renderer
    // tells them apart.
    Box(modifier = modifier.fillMaxSize().padding(TermioSpacing.lg)) {
        TermioCard(
            variant = TermioCardVariant.HERO,
            modifier = Modifier.fillMaxWidth().testTag("entitlement-surface-card"),
        ) {
            EntitlementContent(plan, onAction, onCopyMacApp)
        }
    }
}

@Composable
private fun EntitlementGate(
    plan: EntitlementRenderPlan,
    onAction: (EntitlementAction) -> Unit,
    onCopyMacApp: (String) -> Unit,
    modifier: Modifier,
) {
    Box(modifier = modifier.fillMaxSize().padding(TermioSpacing.lg)) {
        TermioCard(
            variant = TermioCardVariant.HERO,
            modifier = Modifier.fillMaxWidth().testTag("entitlement-surface-card"),
        ) {
            EntitlementContent(plan, onAction, onCopyMacApp)
        }
    }
}

@Composable
private fun EntitlementSheet(
    plan: EntitlementRenderPlan,
    onAction: (EntitlementAction) -> Unit,
    onCopyMacApp: (String) -> Unit,
    modifier: Modifier,
) {
    // Shows the card body in a sheet that dismisses through the DISMISS action.
    TermioSheet(
        title = plan.title,
        visible = true,
        onDismiss = { onAction(EntitlementAction.DISMISS) },
    ) {
        Column(modifier = modifier.padding(TermioSpacing.lg)) {
            EntitlementContent(plan, onAction, onCopyMacApp)
        }
    }
}

/**
 * The shared card body: title, optional body, "keeps working" points, ordered
 * recovery steps, a primary button, and secondary actions.
 */
@Composable
private fun EntitlementContent(
    plan: EntitlementRenderPlan,
    onAction: (EntitlementAction) -> Unit,
    onCopyMacApp: (String) -> Unit,
) {
    // The order is fixed: title, body, keeps-working points, numbered steps, primary CTA with its
    // optional copy link, then secondary CTAs.
    Column {
        Text(
            text = plan.title,
            modifier = Modifier.testTag("entitlement-title"),
            color = TermioTokens.fgPrimary(),
        )

        // A body that is empty or only whitespace is skipped together with its spacer.
        if (plan.body.isNotBlank()) {
            Spacer(Modifier.height(TermioSpacing.sm))
            Text(
                text = plan.body,
                modifier = Modifier.testTag("entitlement-body"),
                color = TermioTokens.fgSecondary(),
            )
        }

        if (plan.keepsWorking.isNotEmpty()) {
            Spacer(Modifier.height(TermioSpacing.sm))
            plan.keepsWorking.forEach { point ->
                Text(text = point, color = TermioTokens.fgSecondary())
            }
        }

        if (plan.steps.isNotEmpty()) {
            Spacer(Modifier.height(TermioSpacing.sm))
            // Steps are numbered from one: a first step labelled "Open Settings" renders as "1.
            // Open Settings".
            plan.steps.forEachIndexed { index, step ->
                Text(
                    text = "${index + 1}. ${step.label}",
                    color = TermioTokens.fgSecondary(),
                )
            }
        }

        // This spacer is always added, even when the plan has no primary or secondary CTA.
        Spacer(Modifier.height(TermioSpacing.md))
        plan.primary?.let { primaryCta ->
            EntitlementButton(
                cta = primaryCta,
                role = TermioButtonRole.PRIMARY,
                onClick = onAction,
            )
            // For Get-Mac-app, a low-emphasis "Copy link" action follows the
            // primary CTA when the CTA carries a URL.
            if (primaryCta.action == EntitlementAction.GET_MAC_APP) {
                // A null or blank URL gives no copy button. The button reuses the primary CTA with
                // a new label, but its click ignores the action and copies teaserUrl.
                primaryCta.url?.takeIf { it.isNotBlank() }?.let { teaserUrl ->
                    EntitlementButton(
                        cta = primaryCta.copy(label = stringResource(R.string.action_copy_link)),
                        role = TermioButtonRole.GHOST,
                        onClick = { onCopyMacApp(teaserUrl) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("entitlement-copy-link"),
                    )
                }
            }
        }
        if (plan.secondary.isNotEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
            ) {
                // Every secondary CTA gets the SECONDARY role at full width, spaced sm apart, in
                // list order.
                for (secondaryCta in plan.secondary) {
                    EntitlementButton(
                        cta = secondaryCta,
                        role = TermioButtonRole.SECONDARY,
                        onClick = onAction,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}

@Composable
private fun EntitlementButton(
    cta: EntitlementRenderCta,
    role: TermioButtonRole,
    onClick: (EntitlementAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Text colour follows the role, and SECONDARY or any other role falls to fgPrimary.
    val contentColor = when (role) {
        TermioButtonRole.PRIMARY -> TermioTokens.fgInverse()
        TermioButtonRole.GHOST -> TermioTokens.accent()
        else -> TermioTokens.fgPrimary()
    }
    // The CTA test tag comes from the lowercased enum name, so MANAGE_SUBSCRIPTION gives
    // "entitlement-cta-manage_subscription". It is chained after the caller's modifier.
    TermioButton(
        role = role,
        fullWidth = true,
        onClick = { onClick(cta.action) },
        modifier = modifier
            .then(Modifier.testTag("entitlement-cta-${cta.action.name.lowercase()}")),
    ) {
        Text(cta.label, color = contentColor)
    }
}

/**
 * Routes a CTA action to the matching host callback; use-this-phone first asks
 * for confirmation of the other plan phone.
 */
private fun dispatchEntitlementAction(
    action: EntitlementAction,
    entitlement: AccountEntitlement,
    callbacks: EntitlementActionCallbacks,
    choosePhone: (AccountPhoneDevice) -> Unit,
    copyMacAppURL: (String) -> Unit,
) {
    when (action) {
        EntitlementAction.UPGRADE -> callbacks.onUpgrade()
        EntitlementAction.MANAGE_SUBSCRIPTION -> callbacks.onManageSubscription()
        EntitlementAction.RESTORE_PURCHASE -> callbacks.onRestorePurchase()
        // When otherPlanPhone finds no other phone nothing happens; otherwise the device goes into
        // pendingPhone, which opens the confirmation alert.
        EntitlementAction.USE_THIS_PHONE -> otherPlanPhone(entitlement)?.let(choosePhone)
        EntitlementAction.GET_MAC_APP -> {
            // The URL comes from the raw presentation, not the render plan. It is the first CTA,
            // primary before secondaries, whose wire action maps to GET_MAC_APP.
            val url = entitlement.presentation
                ?.let { presentation -> listOfNotNull(presentation.primary) + presentation.secondary }
                ?.firstOrNull { cta ->
                    EntitlementAction.fromWire(cta.action) == EntitlementAction.GET_MAC_APP
                }
                ?.url
            // A missing or blank URL makes GET_MAC_APP do nothing.
            if (!url.isNullOrBlank()) {
                copyMacAppURL(url)
            }
        }
        EntitlementAction.MANAGE_DEVICES -> callbacks.onManageDevices()
        EntitlementAction.SIGN_OUT -> callbacks.onSignOut()
        // The local dismissal has already happened in handleAction.
        EntitlementAction.DISMISS -> Unit
        EntitlementAction.RETRY -> callbacks.onRetry()
    }
}

/**
 * Full-screen shell for the gate / onboarding surfaces. Applies the system top
 * inset (the status bar) plus the gesture nav bar, so no content slides under
 * system chrome.
 */
@Composable
fun EntitlementSurfaceContainer(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // The caller's modifier comes first, and the status-bar and navigation-bar insets are applied
    // after fillMaxSize, so content sits inside both system bars.
    Box(
        modifier = modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.statusBars)
            .navigationBarsPadding(),
    ) {
        content()
    }
}
