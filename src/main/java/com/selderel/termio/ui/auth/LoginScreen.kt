/*
 * Renders the sign-in screen: a hero brand mark that animates in, a username and password form, an
 * optional Google button, an optional demo button, and inline error or paywall messages. Sign In
 * and Google taps go through submit and submitGoogle, which block a repeat tap while busy, clear
 * earlier messages, run the auth call in the screen's coroutine scope, and pass failures back
 * through callbacks into the screen's remembered state. A RelayError.PaywallRequired becomes the
 * pairing-blocked message. Any other failure becomes an AuthError drawn by InlineError. When
 * loadPlanTable is supplied, the paywall message gets an upgrade button that swaps the whole
 * screen for PlansScreen until its back action.
 */
package com.selderel.termio.ui.auth

import android.content.Context
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.model.PlanTable
import com.selderel.termio.model.Tier
import com.selderel.termio.network.RelayError
import com.selderel.termio.store.AppState
import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.designsystem.GlassBackground
import com.selderel.termio.ui.designsystem.TermioBrandMark
import com.selderel.termio.ui.designsystem.TermioButton
import com.selderel.termio.ui.designsystem.TermioButtonRole
import com.selderel.termio.ui.designsystem.TermioField
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.designsystem.tapOutsideToClearFocus
import com.selderel.termio.ui.onboarding.setupChecklistCopy
import com.selderel.termio.ui.subscription.PlansScreen
import com.selderel.termio.util.FeatureFlags
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shared by both text fields so the username and password inputs are the same height.
 */
private val LoginControlHeight = 44.dp

/**
 * A null onTryDemo hides the demo button and its caption. A null loadPlanTable hides the upgrade
 * button and never opens PlansScreen. Both navigation callbacks are passed straight to their
 * buttons' onClick.
 */
@Composable
fun LoginScreen(
    appState: AppState,
    onNavigateToRegister: () -> Unit,
    onNavigateToForgotPassword: () -> Unit = {},
    onTryDemo: (() -> Unit)? = null,
    loadPlanTable: (suspend (String) -> PlanTable)? = null,
    modifier: Modifier = Modifier,
) {
    // Coroutines started by submit and submitGoogle run in this scope. Compose cancels it when
    // LoginScreen leaves composition, and the finally blocks then still reset the loading flags.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Set only by the submit helpers: cleared when an attempt starts, and filled with the mapped
    // AuthError when an attempt fails with anything other than a paywall.
    var error by remember { mutableStateOf<AuthError?>(null) }
    // Holds the paywall failure from the latest attempt. It decides which warning text appears and
    // whether the upgrade button is offered.
    var pairingRequired by remember { mutableStateOf<RelayError.PaywallRequired?>(null) }
    var showPlans by remember { mutableStateOf(false) }
    // Each loading flag is checked only by its own helper, so this one guards the Sign In button
    // and googleSubmitting guards the Google button.
    var submitting by remember { mutableStateOf(false) }
    var googleSubmitting by remember { mutableStateOf(false) }
    // When the session expired, show a banner once and reset the flag.
    val sessionExpired by appState.sessionExpired.collectAsState()
    // Kept separately from AppState's flag, because the effect below clears that flag at once. The
    // banner stays up for as long as this screen stays in composition.
    var expiredBannerShown by remember { mutableStateOf(false) }
    // Keyed on the flag, so the effect runs again whenever it changes. After clearSessionExpired
    // the rerun sees false and does nothing.
    LaunchedEffect(sessionExpired) {
        if (sessionExpired) {
            expiredBannerShown = true
            appState.clearSessionExpired()
        }
    }
    // Starts false and is set true by the effect below on first composition, so both animations
    // play once from their hidden values.
    var heroVisible by remember { mutableStateOf(false) }
    // Alpha goes from 0 to 1 over 400 ms.
    val heroAlpha by animateFloatAsState(
        targetValue = if (heroVisible) 1f else 0f,
        animationSpec = tween(durationMillis = 400),
        label = "login-hero-fade",
    )
    // Scale springs from 0.85 to 1.0 with a bouncy damping ratio, so it can overshoot briefly
    // before settling.
    val heroScale by animateFloatAsState(
        targetValue = if (heroVisible) 1.0f else 0.85f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessMedium,
        ),
        label = "login-hero-scale",
    )
    // Keyed on Unit, so it runs only on first composition. Going to PlansScreen and back does not
    // replay the animation.
    LaunchedEffect(Unit) { heroVisible = true }
    val focusManager = LocalFocusManager.current

    // All remembered state is declared above this early return. The typed username, password and
    // messages therefore survive a visit to PlansScreen. The null check also lets loadPlanTable be
    // passed as non-null.
    if (showPlans && loadPlanTable != null) {
        PlansScreen(
            currentTier = Tier.FREE,
            loadPlanTable = loadPlanTable,
            onBack = { showPlans = false },
        )
        // Returning here skips the login layout entirely while plans are shown.
        return
    }

    // The outer column fills the screen inside the system bar insets. A tap outside any field
    // clears focus through focusManager.
    GlassBackground {
        Column(
            modifier = modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .testTagId("setup-signin-screen")
                .tapOutsideToClearFocus(focusManager),
        ) {
        // Hero: the brand mark fades and scales in.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = TermioSpacing.xl),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The hero column is weighted to take whatever height the form below leaves, so the
            // mark is centred in that space.
            TermioBrandMark(
                size = TermioSpacing.huge,
                modifier = Modifier
                    .alpha(heroAlpha)
                    .scale(heroScale),
                fontSize = 28f,
            )
            Spacer(Modifier.height(TermioSpacing.sm))
            // The preview text is looked up by a setup-checklist key rather than from a string
            // resource.
            val signInPreviewCopy = setupChecklistCopy("setup.phone.signed_out.preview")
            Text(
                signInPreviewCopy,
                style = TermioType.body.copy(color = TermioTokens.fgSecondary),
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTagId("setup-signin-preview"),
            )
        }

        // The form column is not weighted, so it takes its own height. It scrolls vertically when
        // that exceeds the space left.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = TermioSpacing.xl),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Shown only after sessionExpired was seen true while this screen was composed.
            if (expiredBannerShown) {
                Text(
                    androidx.compose.ui.res.stringResource(R.string.auth_session_expired),
                    style = TermioType.bodySm.copy(color = TermioTokens.statusWarn),
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = TermioSpacing.lg)
                        .testTagId("login-session-expired"),
                )
            }

            // The whole Google block, including its "or" divider, is left out when this flag is
            // false.
            if (FeatureFlags.GOOGLE_SIGN_IN_ENABLED) {
                // The button is disabled while a Google attempt runs, and submitGoogle also
                // returns early if googleSubmitting is already true.
                GoogleSignInButton(
                    enabled = !googleSubmitting,
                    onClick = {
                        submitGoogle(
                            scope = scope,
                            submitting = googleSubmitting,
                            isSubmitting = { googleSubmitting = it },
                            reportError = { error = it },
                            reportPairingBlocked = { pairingRequired = it },
                            context = context,
                            appState = appState,
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(TermioSpacing.lg))
                // The two hairline boxes share weight 1f, so they split the row's leftover width
                // equally on either side of the "or" label.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier =
                            Modifier
                                .weight(1f)
                                .height(0.5.dp)
                                .background(TermioTokens.borderSoft),
                    )
                    Text(
                        androidx.compose.ui.res.stringResource(R.string.word_or),
                        style = TermioType.caption.copy(color = TermioTokens.fgMuted),
                        modifier = Modifier.padding(horizontal = TermioSpacing.sm),
                    )
                    Box(
                        modifier =
                            Modifier
                                .weight(1f)
                                .height(0.5.dp)
                                .background(TermioTokens.borderSoft),
                    )
                }
                Spacer(Modifier.height(TermioSpacing.lg))
            }

            // Input is stored as typed. Trimming happens only when Sign In builds the login call.
            TermioField(
                value = username,
                onValueChange = { username = it },
                placeholder = androidx.compose.ui.res.stringResource(R.string.field_email_username),
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .testTagId("login-username"),
                keyboardOptions =
                    KeyboardOptions(
                        keyboardType = KeyboardType.Email,
                    ),
                height = LoginControlHeight,
            )
            Spacer(Modifier.height(TermioSpacing.md))
            TermioField(
                value = password,
                onValueChange = { password = it },
                placeholder = androidx.compose.ui.res.stringResource(R.string.field_password),
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .testTagId("login-password"),
                isPassword = true,
                keyboardOptions =
                    KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                    ),
                height = LoginControlHeight,
            )
            Spacer(Modifier.height(TermioSpacing.lg))
            // The disabled check uses isBlank, so a field with only spaces counts as empty.
            // Loading mirrors the submitting flag.
            TermioButton(
                content = {
                    Text(
                        androidx.compose.ui.res.stringResource(R.string.action_sign_in),
                        style = TermioType.button,
                    )
                },
                onClick = {
                    submit(
                        scope = scope,
                        submitting = submitting,
                        isSubmitting = { submitting = it },
                        reportError = { error = it },
                        reportPairingBlocked = { pairingRequired = it },
                    ) {
                        // The username is trimmed before sending, but the password is sent
                        // unchanged because its spaces may be significant.
                        appState.login(
                            username = username.trim(),
                            password = password,
                        )
                    }
                },
                disabled = username.isBlank() || password.isBlank(),
                loading = submitting,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .testTagId("login-submit"),
            )
            // This small gap always follows Sign In, and the demo block adds a medium gap on top
            // of it when shown.
            Spacer(Modifier.height(TermioSpacing.sm))
            // The demo button and its caption appear only when the caller supplies onTryDemo.
            if (onTryDemo != null) {
                Spacer(Modifier.height(TermioSpacing.md))
                TermioButton(
                    content = {
                        Text(
                            androidx.compose.ui.res.stringResource(R.string.auth_try_demo),
                            style = TermioType.button,
                        )
                    },
                    onClick = onTryDemo,
                    role = TermioButtonRole.GHOST,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .testTagId("login-try-demo"),
                )
                // "No account needed." caption beneath the Try Demo button.
                Text(
                    androidx.compose.ui.res
                        .stringResource(R.string.auth_no_account_needed),
                    style = TermioType.caption.copy(color = TermioTokens.fgMuted),
                    textAlign = TextAlign.Center,
                )
            }

            // Error and paywall messages are kept in separate state. Each attempt sets at most one
            // of them, because submit clears both before launching.
            error?.let { err -> InlineError(err) }
            // The message is chosen by the first matching branch, so order matters.
            pairingRequired?.let { paywall ->
                Text(
                    androidx.compose.ui.res.stringResource(
                        when {
                            // The reason is checked first, so a paywall with reason "trial_ended"
                            // and requiredTier "max" shows the trial-ended body, not the
                            // extra-phone text.
                            paywall.reason == "trial_ended" -> R.string.trial_ended_body
                            // Only when the reason is not "trial_ended" does a required tier of
                            // "max" select the extra-phone text. Every other paywall gets the
                            // generic pairing-blocked text.
                            paywall.requiredTier == "max" -> R.string.trial_extra_phone_blocked
                            else -> R.string.trial_phone_pairing_blocked
                        },
                    ),
                    style = TermioType.bodySm.copy(color = TermioTokens.statusWarn),
                    textAlign = TextAlign.Center,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .testTagId("trial-phone-pairing-blocked"),
                )
                // With no plan loader there is nowhere to upgrade, so the button is omitted and
                // only the warning shows.
                loadPlanTable?.let {
                    TermioButton(
                        content = {
                            Text(
                                androidx.compose.ui.res.stringResource(R.string.cta_upgrade),
                                style = TermioType.button,
                            )
                        },
                        onClick = { showPlans = true },
                        role = TermioButtonRole.PRIMARY,
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .testTagId("trial-phone-upgrade"),
                    )
                }
            }

            // Forgot password is always shown, whether or not a message or demo block appears
            // above it.
            Spacer(Modifier.height(TermioSpacing.sm))
            // Forgot password — link-style, below Sign In button.
            TermioButton(
                content = {
                    Text(
                        stringResource(R.string.auth_forgot_password),
                        style = TermioType.bodySm.copy(color = TermioTokens.statusWarn),
                    )
                },
                onClick = onNavigateToForgotPassword,
                role = TermioButtonRole.GHOST,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .testTagId("login-forgot-password"),
            )
            // A larger gap separates the register link from the sign-in actions.
            Spacer(Modifier.height(TermioSpacing.xl))
            // Register is a quiet text link below the CTA.
            TermioButton(
                content = {
                    Text(
                        androidx.compose.ui.res.stringResource(R.string.auth_switch_to_register),
                        style = TermioType.bodySm.copy(color = TermioTokens.fgSecondary),
                        textAlign = TextAlign.Center,
                    )
                },
                onClick = onNavigateToRegister,
                role = TermioButtonRole.GHOST,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .testTagId("login-register-link"),
            )
            // Bottom padding so the last link is not flush with the scroll end.
            Spacer(Modifier.height(TermioSpacing.xxl))
        }
    }
    }
}

/**
 * The caller passes its current loading flag and setters rather than state objects. The same
 * helper can therefore serve any form that calls op and maps its failures.
 */
private fun submit(
    scope: CoroutineScope,
    submitting: Boolean,
    isSubmitting: (Boolean) -> Unit,
    reportError: (AuthError?) -> Unit,
    reportPairingBlocked: (RelayError.PaywallRequired?) -> Unit,
    op: suspend () -> Unit,
) {
    // A repeat tap while an attempt runs does nothing, so op is not started twice from one busy
    // state.
    if (submitting) return
    // The loading flag is set and both messages are cleared before launching, so a retry never
    // shows the previous failure next to a new spinner.
    isSubmitting(true)
    reportError(null)
    reportPairingBlocked(null)
    // Launched rather than awaited, because onClick is not a suspend context.
    scope.launch {
        try {
            op()
        } catch (e: Throwable) {
            // A paywall is routed to its own state instead of being turned into an AuthError,
            // which is what brings up the upgrade path.
            if (e is RelayError.PaywallRequired) {
                reportPairingBlocked(e)
            } else {
                // Every other Throwable is mapped through loginErrorCopy into the message and
                // detail InlineError shows.
                reportError(loginErrorCopy(e))
            }
        } finally {
            // Runs on success, failure and cancellation alike, so the button never stays stuck in
            // its loading state.
            isSubmitting(false)
        }
    }
}

/**
 * Run a Google Sign-In round-trip: request an ID token from [GoogleSignIn],
 * hand it to AppState.loginWithGoogle, and surface any failure through the
 * same reporters the email-password form uses.
 *
 * User-cancel is intentionally silent, so closing the picker does not
 * show an inline error.
 */
private fun submitGoogle(
    scope: CoroutineScope,
    submitting: Boolean,
    isSubmitting: (Boolean) -> Unit,
    reportError: (AuthError?) -> Unit,
    reportPairingBlocked: (RelayError.PaywallRequired?) -> Unit,
    context: Context,
    appState: AppState,
) {
    // Same guard and clearing steps as submit, but keyed to the Google loading flag.
    if (submitting) return
    isSubmitting(true)
    reportError(null)
    reportPairingBlocked(null)
    scope.launch {
        try {
            // The token request finishes before loginWithGoogle runs. A failure in either step
            // ends up in the catches below.
            val idToken = GoogleSignIn.requestIdToken(context)
            // No error state is set on success. Leaving this screen after login is left to
            // whatever observes AppState.
            appState.loginWithGoogle(idToken)
        } catch (e: GoogleSignIn.Cancelled) {
            // Silent: user dismissed the picker.
        } catch (e: Throwable) {
            // This catch comes after the Cancelled catch, so a cancel never reaches this mapping.
            if (e is RelayError.PaywallRequired) {
                reportPairingBlocked(e)
            } else {
                reportError(loginErrorCopy(e))
            }
        } finally {
            // Also runs after a silent cancel, which re-enables the Google button with no message
            // shown.
            isSubmitting(false)
        }
    }
}

/**
 * Draws one AuthError centred under the form. The message is always shown in the error colour.
 */
@Composable
fun InlineError(error: AuthError) {
    // Message with an optional detail line stacked beneath it.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(top = TermioSpacing.md),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(TermioSpacing.xs),
    ) {
        Text(
            text = error.message,
            style = TermioType.bodySm.copy(color = TermioTokens.statusErr),
            textAlign = TextAlign.Center,
        )
        // Drawn only when detail is non-null. Without it, the column holds only the message and
        // spacedBy adds no extra gap.
        error.detail?.let { detail ->
            Text(
                text = detail,
                style = TermioType.caption.copy(color = TermioTokens.fgSecondary),
                textAlign = TextAlign.Center,
            )
        }
    }
}
