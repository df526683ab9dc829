/*
 * Renders the whole app for one AppContainer as a composable function object. invoke branches on
 * the collected auth state to an auth screen, a network error screen or LoggedIn. LoggedIn starts
 * the signed-in background work through keyed LaunchedEffects, then shows the first gate that
 * applies, and Main draws either the renew gate or the tab scaffold with its overlays. Every
 * screen choice is read from StateFlows of the container's stores, so writing to a store is what
 * moves the user between screens.
 */
package com.selderel.termio.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import com.selderel.termio.R
import com.selderel.termio.di.AppContainer
import com.selderel.termio.model.DeviceApproval
import com.selderel.termio.network.RelayClient
import com.selderel.termio.push.PushSetup
import com.selderel.termio.push.shouldRequestNotificationPermissionAfterPairing
import com.selderel.termio.store.AuthState
import com.selderel.termio.store.PaneAwaitingStore
import com.selderel.termio.store.SessionsStore
import com.selderel.termio.ui.auth.ForgotPasswordScreen
import com.selderel.termio.ui.auth.LoginScreen
import com.selderel.termio.ui.auth.NetworkErrorScreen
import com.selderel.termio.ui.auth.RegisterScreen
import com.selderel.termio.ui.board.rememberBoardUiState
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.deviceapproval.DeviceApprovalWaitingScreen
import com.selderel.termio.ui.deviceapproval.needsDeviceApprovalGate
import com.selderel.termio.ui.inbox.inboxTabBadgeCount
import com.selderel.termio.ui.onboarding.BeginnerGuideScreen
import com.selderel.termio.ui.onboarding.OnboardingScreen
import com.selderel.termio.ui.onboarding.androidSetupChecklistObservations
import com.selderel.termio.ui.pairing.PairSuccessScreen
import com.selderel.termio.ui.settings.TargetGrantCard
import com.selderel.termio.ui.subscription.EntitlementActionCallbacks
import com.selderel.termio.ui.subscription.EntitlementPresentationKind
import com.selderel.termio.ui.subscription.PLAY_MANAGE_SUBSCRIPTIONS_URL
import com.selderel.termio.ui.subscription.PaywallScreen
import com.selderel.termio.ui.subscription.RenewGateScreen
import com.selderel.termio.ui.subscription.renderPlan
import com.selderel.termio.util.AppForegroundState

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * The app below the locals of [TermioAppContent]: the auth screens, then for a signed-in account the
 * gates in order (device approval, entitlement, onboarding, the root gate, renewal) and the main
 * scaffold with its five tabs, the target-grant card, the beginner guide and the demo banner; the
 * paywall sits on top of all of them.
 */
internal class TermioAppBody(
    private val container: AppContainer,
    private val onTryDemo: (() -> Unit)?,
    private val onExitDemo: (() -> Unit)?,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val appState = container.appState
        val authState = appState.authState.collectAsState()
        // Tied to this composition: retries and sign-outs launched from the buttons below are
        // cancelled if invoke leaves it.
        val scope = rememberCoroutineScope()
        // Outside the auth branches, so a logout shows the last chosen auth screen again.
        val authScreen = remember { mutableStateOf(AuthScreen.LOGIN) }
        val foreground = AppForegroundState.foreground.collectAsState()
        // Remembered, so the value survives recomposition; it is handed to the foreground effect
        // together with the current value.
        val wasForeground = remember { mutableStateOf(foreground.value) }

        // Keyed on appState, so it runs once for this container and restarts only if that object
        // changes.
        LaunchedEffect(appState) { checkAppSession(appState) }
        // Cancels the previous run and runs again on every change of the auth state value.
        LaunchedEffect(authState.value) { logAuthGate(authState) }
        // Restarts on every foreground change; wasForeground lives outside the effect, so what it
        // holds carries across those restarts.
        LaunchedEffect(foreground.value) { CheckSessionOnForeground(wasForeground, appState, foreground, authState) }

        // Any write to appState.authState switches the screen on the next recomposition.
        when (val state = authState.value) {
            // The session probe is still out: nothing to show yet.
            is AuthState.Checking -> Box(Modifier.fillMaxSize())

            is AuthState.LoggedOut -> when (authScreen.value) {
                // Navigation among the three auth screens is only this enum state, with no back
                // stack, so each screen's callbacks set the target directly.
                AuthScreen.LOGIN -> LoginScreen(
                    appState,
                    onNavigateToRegister = { authScreen.value = AuthScreen.REGISTER },
                    onNavigateToForgotPassword = { authScreen.value = AuthScreen.FORGOT_PASSWORD },
                    onTryDemo = onTryDemo,
                    loadPlanTable = container.subscriptionStore::loadPlanTableFor,
                )
                AuthScreen.REGISTER -> RegisterScreen(
                    appState,
                    onBackToLogin = { authScreen.value = AuthScreen.LOGIN },
                    termsUrl = container.termsUrl,
                    privacyUrl = container.privacyUrl,
                )
                AuthScreen.FORGOT_PASSWORD -> ForgotPasswordScreen(
                    appState,
                    onBack = { authScreen.value = AuthScreen.LOGIN },
                )
            }

            is AuthState.NetworkError -> NetworkErrorScreen(
                onRetry = { scope.launch { recheckAppSession(appState) } },
                body = stringResource(
                    if (state.hasStoredCredential) R.string.auth_network_error_body_saved_session
                    else R.string.auth_network_error_body_no_session,
                ),
                onSignOut = { scope.launch { logoutAppState(appState) } },
            )

            is AuthState.LoggedIn -> LoggedIn(state, authState, foreground)
        }
    }

    /**
     * Draws the signed-in app. Keyed effects handle startup and sync, a `when` picks one screen,
     * and the paywall, composed last, lies over whatever that screen is.
     */
    @Composable
    private fun LoggedIn(
        state: AuthState.LoggedIn,
        authState: androidx.compose.runtime.State<AuthState>,
        foreground: androidx.compose.runtime.State<Boolean>,
    ) {
        val appState = container.appState
        val scope = rememberCoroutineScope()
        val context = LocalContext.current
        // A safe cast: any other relay API gives null, and the approval state then comes from a
        // flow that stays null.
        val relayClient = container.relayApi as? RelayClient
        val bootstrap = container.bootstrapStore.state.collectAsState()
        val bootstrapLoading = container.bootstrapStore.isLoading.collectAsState()
        val justCompletedPairing = container.bootstrapStore.justCompletedPairing.collectAsState()
        val accountEntitlement = container.trialEntitlementStore.entitlement.collectAsState()
        val showPaywall = container.subscriptionStore.showPaywall.collectAsState()
        val isPro = container.subscriptionStore.isPro.collectAsState()
        val onboardingComplete = container.onboardingStore.onboardingComplete.collectAsState()
        val paneState = container.paneStore.state.collectAsState()
        // Without a live client there is no approval to wait for: the gate stays closed.
        val deviceApproval = (relayClient?.deviceApproval ?: remember { MutableStateFlow<DeviceApproval?>(null) }).collectAsState()
        // Launched on this composable's scope, so a sign-out in progress is cancelled if LoggedIn
        // leaves the composition.
        val signOut: () -> Unit = { scope.launch { logoutAppState(appState) } }

        val localWipes = container.localWipes.collectAsState()
        // Keyed on the login and localWipes, so the subscription start, sync binding and startup
        // loads run again for a new login or after each change of localWipes, cancelling the
        // previous run.
        LaunchedEffect(state.login, localWipes.value) {
            startSubscriptionStore(container)
            // Receives the effect's own scope, so coroutines launched in it end when the effect
            // restarts or LoggedIn leaves the composition.
            bindLoggedInSync(this, container, authState)
            runStartupLoads(container, this)
        }
        // Runs again for a new login and on every foreground change.
        LaunchedEffect(state.login, foreground.value) { refreshTrialEntitlement(container, state, foreground) }
        // Keyed only on the trial's pending notice and phase, so other entitlement updates do not
        // restart it.
        LaunchedEffect(accountEntitlement.value?.trial?.pendingNotice, accountEntitlement.value?.trial?.phase) {
            acknowledgeEndedTrialNotice(container, accountEntitlement)
        }
        // Keyed on the status alone: a new status restarts polling, while changes to other fields
        // do not.
        LaunchedEffect(deviceApproval.value?.status) { pollDeviceApproval(relayClient, container, deviceApproval) }
        // Runs again whenever the pane state value changes.
        LaunchedEffect(paneState.value) { syncInboxLiveness(container, paneState) }
        // The key is whether any pane exists rather than the pane list, so it reruns when the
        // first pane appears, when the last one goes, and for a new login.
        LaunchedEffect(state.login, paneState.value.panes.isNotEmpty()) { hydratePendingAgentAsks(container, this, paneState) }
        // Demo mode registers no push token; the permission prompt follows a just-completed pairing.
        if (!container.demoMode) {
            // loggedIn is always true here, because this branch is only composed while the user is
            // logged in.
            PushSetup(
                container = container,
                loggedIn = true,
                promptAfterPairing = shouldRequestNotificationPermissionAfterPairing(true, justCompletedPairing.value),
            )
        }

        // Built again on every recomposition; restore and retry launch on this composable's scope,
        // while the other actions are plain calls.
        val entitlementCallbacks = EntitlementActionCallbacks(
            onUpgrade = { container.subscriptionStore.requestPaywall() },
            onManageSubscription = { openUrlInBrowser(context, PLAY_MANAGE_SUBSCRIPTIONS_URL) },
            onRestorePurchase = { scope.launch { container.restoreAndRefreshTrial(state) } },
            onUseThisPhone = { device -> revokeOtherPhone(device, relayClient, accountEntitlement.value, container, state) },
            onGetMacApp = { url -> openUrlInBrowser(context, url) },
            onSignOut = signOut,
            onRetry = { scope.launch { refreshTrialEntitlement(container, state) } },
        )
        // Gating and onboarding plans take the whole screen; any other plan shows above the tabs.
        val plan = accountEntitlement.value?.let { renderPlan(it) }
        // A plan that is neither a gate nor ONBOARDING gives false, and Main then shows it as the
        // notice above the tabs.
        val entitlementTakesScreen = plan != null && (plan.isGate || plan.kind == EntitlementPresentationKind.ONBOARDING)

        Box(Modifier.fillMaxSize()) {
            // The first true branch wins, so a pending device approval hides entitlement plans and
            // onboarding, and a full-screen plan hides onboarding.
            when {
                needsDeviceApprovalGate(deviceApproval.value) -> DeviceApprovalWaitingScreen(
                    status = deviceApproval.value!!,
                    onSignOut = signOut,
                    onRequestApprovalAgain = { DeviceApprovalGate(relayClient)() },
                    onRequestRecovery = { relayClient.approveDeviceRecoveryGate() },
                    onConfirmRecovery = { code -> relayClient.confirmDeviceRecoveryGate(code) },
                    onCompleteRecovery = { relayClient.completeDeviceRecoveryGate() },
                )

                entitlementTakesScreen -> EntitlementContent(entitlementCallbacks, accountEntitlement)()

                // debugForceOnboarding shows onboarding even after it is complete;
                // debugSkipOnboarding hides it only while debugForceOnboarding is off.
                container.debugForceOnboarding || (!onboardingComplete.value && !container.debugSkipOnboarding) -> OnboardingScreen(
                    observations = androidSetupChecklistObservations(state, bootstrap.value, deviceApproval.value),
                    generateToken = container.generatePairToken,
                    installerUrl = container.installerUrl,
                    onFinish = { container.onboardingStore.markOnboardingComplete() },
                    onSignOut = signOut,
                )

                else -> when (resolveAppRootGate(bootstrap.value.phase, bootstrap.value.hasPairedDaemon, justCompletedPairing.value)) {
                    // SPLASH draws only an empty full-size box.
                    AppRootGate.SPLASH -> Box(Modifier.fillMaxSize())
                    AppRootGate.NEVER_PAIRED -> NeverPairedScreen(
                        generateToken = container.generatePairToken,
                        installerUrl = container.installerUrl,
                        onSignOut = signOut,
                        pairWithCode = container.claimQrPairToken,
                        resolveInstallerUrl = container.checkPairTokenStatus,
                        onTryDemo = onTryDemo,
                    )
                    // Clears the flag passed to resolveAppRootGate above, so the gate is
                    // recomputed without it.
                    AppRootGate.PAIR_SUCCESS -> PairSuccessScreen(onComplete = { container.bootstrapStore.clearJustCompletedPairing() })
                    // isRetrying follows the bootstrap store's isLoading flow.
                    AppRootGate.BOOTSTRAP_ERROR -> NetworkErrorScreen(
                        onRetry = { scope.launch { loadBootstrap(container) } },
                        title = stringResource(R.string.account_load_failed),
                        body = stringResource(R.string.account_load_failed_body),
                        onSignOut = signOut,
                        isRetrying = bootstrapLoading.value,
                    )
                    AppRootGate.MAIN -> Main(state, relayClient, isPro, accountEntitlement, signOut) {
                        // Drawn only when there is a plan and the paywall is down; full-screen
                        // plans never reach here, because the entitlementTakesScreen branch takes
                        // them first.
                        if (!showPaywall.value && plan != null) EntitlementContent(entitlementCallbacks, accountEntitlement)()
                    }
                }
            }
            // Last in the box, so the paywall covers every gate.
            if (showPaywall.value) {
                PaywallScreen(
                    store = container.subscriptionStore,
                    onDismiss = { container.subscriptionStore.dismissPaywall() },
                    termsUrl = container.termsUrl,
                    privacyUrl = container.privacyUrl,
                    entitlement = accountEntitlement.value,
                )
            }
        }
    }

    /**
     * Draws the main area in one Box: the renew gate or the tab scaffold, then the target-grant
     * card, the beginner guide and the demo banner on top of it.
     */
    @Composable
    private fun Main(
        state: AuthState.LoggedIn,
        relayClient: RelayClient?,
        isPro: androidx.compose.runtime.State<Boolean>,
        accountEntitlement: androidx.compose.runtime.State<com.selderel.termio.model.AccountEntitlement?>,
        signOut: () -> Unit,
        entitlementNotice: @Composable () -> Unit,
    ) {
        val appState = container.appState
        val scope = rememberCoroutineScope()
        val context = LocalContext.current
        val theme = container.themeStore
        // The terminal settings are passed on as State objects, not values, so TerminalTabContent
        // reads the current value wherever it recomposes.
        val fontSize = theme.terminalFontSize.collectAsState()
        val fixedFontSize = theme.terminalFixedFontSize.collectAsState()
        val edgeInsetDp = theme.terminalEdgeInsetDp.collectAsState()
        val historyLimit = theme.terminalHistoryLimit.collectAsState()
        val scrollSensitivity = theme.terminalScrollSensitivity.collectAsState()
        val wallpaperPath = theme.wallpaperPath.collectAsState()
        val bgOpacity = theme.terminalBgOpacity.collectAsState()
        val bgBlurRadius = theme.terminalBgBlurRadius.collectAsState()
        val shouldShowRenewGate = container.entitlementGateStore.shouldShowRenewGate.collectAsState()
        val sessionsBoard = container.sessionsStore.board.collectAsState()
        val acknowledged = container.sessionsStore.acknowledged.collectAsState()
        val paneStatuses = container.paneStatusStore.statuses.collectAsState()
        val pendingPush = container.pushManager.pending.collectAsState()

        // Tab and deep-link requests are plain remembered state, handed to the push handler and to
        // the tab contents; requestedTab goes back to null through onTabConsumed.
        val requestedTab = remember { mutableStateOf<Int?>(null) }
        val terminalOriginTab = remember { mutableStateOf<Int?>(null) }
        val terminalDeepLinkPaneId = remember { mutableStateOf<String?>(null) }
        val inboxDeepLinkSlug = remember { mutableStateOf<String?>(null) }
        // Either immersive flag hides the bottom bar.
        val terminalImmersive = remember { mutableStateOf(false) }
        val inboxImmersive = remember { mutableStateOf(false) }
        val boardUiState = rememberBoardUiState()

        // Runs again for each new pending push value.
        LaunchedEffect(pendingPush.value) {
            handlePushDestination(container, state, pendingPush, inboxDeepLinkSlug, requestedTab, terminalDeepLinkPaneId)
        }

        Box(Modifier.fillMaxSize()) {
            // The renew gate replaces the scaffold, tabs and notice included, but the card and
            // demo banner below are still drawn.
            if (shouldShowRenewGate.value) {
                RenewGateScreen(onRenew = { container.subscriptionStore.requestPaywall() }, onSignOut = signOut)
            } else {
                // Each content lambda builds its tab object afresh and invokes it with the
                // modifier and arguments MainScaffold supplies.
                MainScaffold(
                    login = state.login,
                    onSignOut = signOut,
                    modifier = Modifier.fillMaxSize(),
                    selectedTab = container.initialTab,
                    projectsBadge = SessionsStore.unacknowledgedCount(sessionsBoard.value, acknowledged.value),
                    inboxBadge = inboxTabBadgeCount(paneStatuses.value.values.count { PaneAwaitingStore.isOwnerActionAwaiting(it) }),
                    trialDaysLeft = accountEntitlement.value?.trial?.takeIf { it.state == "active" }?.daysLeft,
                    isPro = isPro.value,
                    onUpgrade = { container.subscriptionStore.requestPaywall() },
                    requestedTab = requestedTab.value,
                    onTabConsumed = { requestedTab.value = null },
                    inboxDeepLinkSlug = inboxDeepLinkSlug.value,
                    terminalDeepLinkPaneId = terminalDeepLinkPaneId.value,
                    hideBottomBar = terminalImmersive.value || inboxImmersive.value,
                    terminalContent = { mod, paneId ->
                        TerminalTabContent(
                            container, relayClient, fontSize, fixedFontSize, edgeInsetDp, historyLimit, scrollSensitivity,
                            wallpaperPath, bgOpacity, bgBlurRadius, terminalImmersive, terminalOriginTab, requestedTab,
                            terminalDeepLinkPaneId,
                        )(mod, paneId)
                    },
                    projectsContent = { mod, switchToTerminal -> ProjectsTabContent(container, terminalOriginTab)(mod, switchToTerminal) },
                    boardContent = { mod, switchToTerminal ->
                        BoardRoute(container, boardUiState, terminalDeepLinkPaneId, terminalOriginTab)(mod, switchToTerminal)
                    },
                    inboxContent = { mod, switchToTerminal, slug ->
                        TermioAppInbox(container, terminalOriginTab, inboxImmersive, mod, switchToTerminal, container.initialSelectedPaneId, slug) {
                            // Clears inboxDeepLinkSlug, so MainScaffold receives null on the next
                            // recomposition.
                            inboxDeepLinkSlug.value = null
                        }
                    },
                    settingsContent = { mod ->
                        TermioAppSettings(state, container, relayClient, scope, appState, context, isPro, accountEntitlement, mod)
                    },
                    topContent = entitlementNotice,
                )
            }
            // Bottom-aligned and drawn after the scaffold, so it lies over the tabs, and over the
            // renew gate as well.
            TargetGrantCard(
                store = container.targetGrantStore,
                modifier = Modifier.align(Alignment.BottomCenter).padding(TermioSpacing.md),
            )
            // Read when the main UI is first composed; the renew gate hides the guide without marking it seen.
            val showBeginnerGuide = remember { mutableStateOf(container.onboardingStore.shouldShowBeginnerGuide()) }
            // Example: with the guide due and the renew gate up, nothing is drawn and
            // showBeginnerGuide stays true, so the guide appears once the gate goes.
            if (showBeginnerGuide.value && !shouldShowRenewGate.value) {
                BeginnerGuideScreen(onDismiss = {
                    container.onboardingStore.markBeginnerGuideSeen()
                    showBeginnerGuide.value = false
                })
            }
            // Shown only in demo mode, and only when an exit callback was supplied.
            if (container.demoMode && onExitDemo != null) {
                DemoModeBanner(onExitDemo)
            }
        }
    }
}
