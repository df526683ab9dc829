/*
 * Chooses the app's whole screen from the auth state. Once signed in, it checks several gates in
 * turn (entitlement, device approval, onboarding, pairing and bootstrap) before showing the main
 * tabbed UI. Store values arrive as StateFlows collected with collectAsState, so each emission
 * recomposes the tree. Side effects are LaunchedEffects keyed on those values: they rerun when a
 * key changes and are cancelled when their branch leaves composition. Store calls here are mostly
 * wrapped so a thrown exception leaves the current screen in place. Local navigation lives in
 * remembered state that child screens change through callbacks, and the paywall is drawn last so
 * it sits above everything signed-in.
 */
package com.selderel.termio.ui

import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
import com.selderel.termio.model.DeviceApprovalStatus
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
import com.selderel.termio.ui.board.BoardScreen
import com.selderel.termio.ui.board.SessionDrawer
import com.selderel.termio.ui.board.rememberBoardUiState
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.deviceapproval.DeviceApprovalWaitingScreen
import com.selderel.termio.ui.deviceapproval.needsDeviceApprovalGate
import com.selderel.termio.ui.inbox.InboxScreen
import com.selderel.termio.ui.inbox.inboxTabBadgeCount
import com.selderel.termio.ui.onboarding.BeginnerGuideScreen
import com.selderel.termio.ui.onboarding.OnboardingScreen
import com.selderel.termio.ui.onboarding.androidSetupChecklistObservations
import com.selderel.termio.ui.pairing.PairSuccessScreen
import com.selderel.termio.ui.settings.SettingsScreen
import com.selderel.termio.ui.settings.TargetGrantCard
import com.selderel.termio.ui.subscription.EntitlementActionCallbacks
import com.selderel.termio.ui.subscription.EntitlementPresentationKind
import com.selderel.termio.ui.subscription.EntitlementRenderer
import com.selderel.termio.ui.subscription.renderPlan
import com.selderel.termio.ui.subscription.PaywallScreen
import com.selderel.termio.ui.subscription.RenewGateScreen
import com.selderel.termio.ui.terminal.TerminalPaneScreen
import com.selderel.termio.util.AppForegroundState

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Root composable for the app. onTryDemo is handed to the login and never-paired screens.
 * onExitDemo is nullable, and the demo banner appears only when it is non-null and the container
 * is in demo mode.
 */
@Composable
fun TermioAppContent(container: AppContainer, onTryDemo: () -> Unit, onExitDemo: (() -> Unit)?) {
    val appState = container.appState
    val authState by appState.authState.collectAsState()
    val bootstrap by container.bootstrapStore.state.collectAsState()
    // Only feeds isRetrying on the bootstrap error screen, so its retry control can reflect an
    // in-flight load.
    val bootstrapLoading by container.bootstrapStore.isLoading.collectAsState()
    val scope = rememberCoroutineScope()
    // Remembered at the top level rather than inside the LoggedOut branch, so it keeps its value
    // while signed in. After a sign-out, the user lands on whichever auth subscreen was last set.
    val authScreen = remember { mutableStateOf(AuthScreen.LOGIN) }

    // Keyed on appState, so this runs once per appState instance on first composition. Until
    // authState changes, the Checking branch keeps the splash visible, and a thrown error is
    // ignored here.
    LaunchedEffect(appState) {
        try {
            appState.checkSession()
        } catch (_: Exception) {
        }
    }

    LaunchedEffect(authState) {
        // Logs only the state's class name (for example LoggedIn), never its fields, so the login
        // does not reach the log.
        Log.d("TermioApp", "auth state: ${authState::class.java.simpleName}")
    }

    val foreground by AppForegroundState.foreground.collectAsState()
    // Seeded with the current value, so the effect's first run sees no transition and does not
    // count app start as a resume.
    val wasForeground = remember { mutableStateOf(foreground) }
    LaunchedEffect(foreground) {
        // Re-check the session when the app comes back to the foreground
        val resumed = foreground && !wasForeground.value
        // Transition table: false to true gives resumed; true to true and true to false do not.
        // The remembered value is updated before the check so the next change compares against
        // this one.
        wasForeground.value = foreground
        // authState here is the value captured when this run started, so a resume during Checking
        // or LoggedOut does nothing.
        if (resumed && authState is AuthState.LoggedIn) {
            try {
                appState.checkSession()
            } catch (_: Exception) {
            }
        }
    }

    // Reruns whenever authState becomes a different value, so each new LoggedIn state triggers an
    // account load; other states skip it.
    LaunchedEffect(authState) {
        authState.let { state ->
            if (state is AuthState.LoggedIn) {
                try {
                    container.loadAccount()
                } catch (_: Exception) {
                }
            }
        }
    }

    when (val state = authState) {
        is AuthState.Checking -> SplashScreen()

        is AuthState.LoggedOut -> {
            // Switches between the three signed-out screens; each child only flips authScreen, and
            // authentication itself goes through appState.
            when (authScreen.value) {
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
        }

        is AuthState.NetworkError -> {
            // The body text depends on whether a credential is stored, so a user with a saved
            // session sees different guidance from one without.
            NetworkErrorScreen(
                body = stringResource(
                    if (state.hasStoredCredential) {
                        R.string.auth_network_error_body_saved_session
                    } else {
                        R.string.auth_network_error_body_no_session
                    },
                ),
                onRetry = {
                    scope.launch {
                        // Launched in the composition scope, so leaving this screen cancels the
                        // retry; other failures are ignored and the screen stays until authState
                        // changes.
                        try { appState.retrySession() } catch (_: Exception) {}
                    }
                },
            )
        }

        is AuthState.LoggedIn -> {
            // Everything below runs only while signed in; these effects are cancelled when
            // authState leaves LoggedIn.
            val bootstrapStore = container.bootstrapStore
            // This flag feeds three places: the notification prompt, the cache-load effect key and
            // the PAIR_SUCCESS gate.
            val justCompletedPairing by bootstrapStore.justCompletedPairing.collectAsState()
            val trialEntitlement by container.trialEntitlementStore.entitlement.collectAsState()
            val trialNotice by container.trialEntitlementStore.notice.collectAsState()
            val showPaywall by container.subscriptionStore.showPaywall.collectAsState()
            val tier by container.subscriptionStore.tier.collectAsState()
            // Skips an empty login and background state. It reruns on a new login, on returning to
            // the foreground, or on the pairing flag flipping. When the container asks for it, the
            // service entitlement is cleared before it is reloaded from cache for this login.
            LaunchedEffect(state.login, foreground, justCompletedPairing) {
                if (state.login.isEmpty()) return@LaunchedEffect
                if (!foreground) return@LaunchedEffect
                try {
                    if (container.shouldClearServiceEntitlementOnProtectedEntry()) {
                        container.clearServiceEntitlement()
                    }
                    container.loadServiceEntitlementFromCache(state.login)
                } catch (_: Exception) {
                }
            }
            // Opening or closing the paywall, or a tier change, restarts this refresh.
            // Cancellation is rethrown at the next step so a restart ends the old call as
            // cancelled instead of swallowing it like other errors.
            LaunchedEffect(showPaywall, tier) {
                try {
                    container.refreshEntitlementFromWorker(state.login)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                }
            }
            // Keyed on the notice and phase rather than the whole entitlement, so unrelated
            // entitlement updates do not trigger another acknowledgement; a null entitlement skips
            // it.
            LaunchedEffect(trialEntitlement?.trial?.pendingNotice, trialEntitlement?.trial?.phase) {
                val entitlement = trialEntitlement ?: return@LaunchedEffect
                try {
                    container.acknowledgeTrialNoticeIfNeeded(entitlement)
                } catch (_: Exception) {
                }
            }
            // Runs once per login, and again if the login changes.
            LaunchedEffect(state.login) {
                try {
                    container.loadTrialNotice()
                } catch (_: Exception) {
                }
            }
            // Push setup is skipped in demo mode. The pairing flag decides whether the
            // notification permission prompt is asked for now.
            if (!container.demoMode) {
                PushSetup(
                    container = container,
                    loggedIn = true,
                    promptAfterPairing = shouldRequestNotificationPermissionAfterPairing(
                        loggedIn = true,
                        justCompletedPairing = justCompletedPairing,
                    ),
                )
            }
            // A safe cast, so a relay API of another type leaves relayClient null. Device approval
            // then reads from a flow holding null, and share URLs fall back to the container.
            val relayClient = container.relayApi as? RelayClient
            val deviceApproval by (relayClient?.deviceApproval ?: MutableStateFlow<DeviceApproval?>(null)).collectAsState()
            val context = LocalContext.current

            // null means no intro step is shown. Terminal panes set a step through onShowIntro,
            // entitlement dismissal sets 4, and a pane or inbox push clears it.
            val introStep = remember { mutableStateOf<Int?>(null) }
            // Copied to a plain local so the callbacks and the renderer below use this
            // composition's value rather than the delegated property.
            val currentEntitlement = trialEntitlement
            // One callback set shared by both entitlement renderers, the full-screen overlay and
            // the scaffold slot. Manage subscription opens the store's subscription page for this
            // package. Share URLs come from the relay client when one exists and returns a value,
            // otherwise from the container.
            val entitlementActions = EntitlementActionCallbacks(
                onUpgrade = { container.subscriptionStore.requestPaywall() },
                onManageSubscription = {
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/account/subscriptions?package=${context.packageName}"),
                        ),
                    )
                },
                onRestorePurchase = { scope.launch { container.restoreEntitlement(state.login) } },
                onUseThisPhone = { device ->
                    revokeOtherPhone(device, relayClient, currentEntitlement, container, state)
                },
                onCreateShareUrl = { channel ->
                    relayClient?.createShareUrl(channel, currentEntitlement)
                        ?: container.buildShareUrl(state.login, channel)
                },
                onOpenShareUrl = { rawUrl ->
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        // Plain-text type, with the URL as EXTRA_TEXT, so the chooser offers apps
                        // that accept shared text; the chooser is given no title.
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, rawUrl)
                    }
                    context.startActivity(Intent.createChooser(shareIntent, null))
                },
                onDismissIntro = { introStep.value = 4 },
                onSignOut = { scope.launch { appState.logout() } },
                onRetry = { scope.launch { container.refreshServiceEntitlement(state.login) } },
            )

            // No entitlement means no plan and no overlay. The overlay shows for a gate plan or an
            // onboarding plan. For example, isGate false with kind ONBOARDING shows it, while
            // isGate false with another kind leaves the entitlement to the scaffold slot below.
            val plan = trialEntitlement?.let { renderPlan(it) }
            val shouldShowEntitlementOverlay = currentEntitlement != null &&
                plan != null &&
                (plan.isGate || plan.kind == EntitlementPresentationKind.ONBOARDING)

            // Acts only when the status becomes APPROVED. It then refreshes approval, bootstrap
            // and account in that order, each in its own try so one failure does not skip the
            // rest.
            LaunchedEffect(deviceApproval?.status) {
                val approval = deviceApproval ?: return@LaunchedEffect
                if (approval.status != DeviceApprovalStatus.APPROVED) return@LaunchedEffect
                try {
                    relayClient?.refreshDeviceApprovalIfAstateRelay()
                } catch (_: Exception) {
                }
                try {
                    container.bootstrapStore.refresh()
                } catch (_: Exception) {
                }
                try {
                    container.loadAccount()
                } catch (_: Exception) {
                }
            }

            // The outer Box lets the paywall at the end draw over the approval gate, the
            // onboarding screens and the main UI alike.
            Box(modifier = Modifier.fillMaxSize()) {
                // While the approval gate applies, it replaces every other signed-in screen.
                // Recovery runs as request, then confirm with a code, then complete.
                if (needsDeviceApprovalGate(deviceApproval)) {
                    DeviceApprovalWaitingScreen(
                        status = deviceApproval!!,
                        onSignOut = {
                            scope.launch { appState.logout() }
                        },
                        onRequestApprovalAgain = {
                            DeviceApprovalGate(relayClient)()
                        },
                        onRequestRecovery = {
                            relayClient.approveDeviceRecoveryGate()
                        },
                        onConfirmRecovery = { code ->
                            relayClient.confirmDeviceRecoveryGate(code)
                        },
                        onCompleteRecovery = {
                            relayClient.completeDeviceRecoveryGate()
                        },
                    )
                } else {
                    // Collected only here, so onboarding state is not observed while the approval
                    // gate is up.
                    val onboardingComplete by container.onboardingStore.onboardingComplete.collectAsState()
                    val bootstrapState = bootstrap
                    val hasPairedDaemon = bootstrapState.hasPairedDaemon
                    // Combines auth, bootstrap and approval state into the checklist the
                    // onboarding screen displays.
                    val setupChecklistState = androidSetupChecklistObservations(
                        authState,
                        bootstrapState,
                        deviceApproval,
                    )
                    // Reduces bootstrap phase, paired flag and pairing flag to one gate value. The
                    // when below consults it only after the entitlement and onboarding conditions.
                    val appRootGate = resolveAppRootGate(
                        bootstrapPhase = bootstrapState.phase,
                        bootstrapHasPairedDaemon = hasPairedDaemon,
                        justCompletedPairing = justCompletedPairing,
                    )

                    // The first true branch wins: entitlement overlay, onboarding, splash, never
                    // paired, pair success, bootstrap error, then the main UI.
                    when {
                        // Entitlement overlays take precedence
                        shouldShowEntitlementOverlay -> {
                            EntitlementRenderer(
                                value = currentEntitlement!!,
                                callbacks = entitlementActions,
                                modifier = Modifier.fillMaxSize(),
                            )
                        }

                        // The force flag wins over everything else. Otherwise onboarding shows
                        // only if it is incomplete and not skipped. For example, force false,
                        // complete false and skip true goes on to the pairing gates.
                        container.debugForceOnboarding ||
                            (!onboardingComplete && !container.debugSkipOnboarding) -> {
                            OnboardingScreen(
                                observations = setupChecklistState,
                                generateToken = container.generatePairToken,
                                installerUrl = container.installerUrl,
                                onFinish = { container.onboardingStore.markOnboardingComplete() },
                                onSignOut = {
                                    scope.launch { appState.logout() }
                                },
                            )
                        }

                        // Bootstrap not yet known, still checking
                        appRootGate == AppRootGate.SPLASH -> SplashScreen()

                        // Gets the pairing-token functions so the user can pair a daemon from
                        // here, plus the demo entry point.
                        appRootGate == AppRootGate.NEVER_PAIRED -> {
                            NeverPairedScreen(
                                generatePairToken = container.generatePairToken,
                                installerUrl = container.installerUrl,
                                onLogout = { scope.launch { appState.logout() } },
                                claimQrPairToken = container.claimQrPairToken,
                                checkPairTokenStatus = container.checkPairTokenStatus,
                                onTryDemo = onTryDemo,
                            )
                        }

                        // Just completed pairing, show success screen first
                        appRootGate == AppRootGate.PAIR_SUCCESS -> {
                            // Clearing the flag changes justCompletedPairing, so the next
                            // recomposition resolves to another gate.
                            PairSuccessScreen(
                                onComplete = { container.bootstrapStore.clearJustCompletedPairing() },
                            )
                        }

                        // Bootstrap known but failed to load, show error state
                        appRootGate == AppRootGate.BOOTSTRAP_ERROR -> {
                            // Two separate retries: onRetry reloads the account, while
                            // onRetryAuthState re-runs the session check, which can move authState
                            // itself.
                            NetworkErrorScreen(
                                body = stringResource(R.string.account_load_failed_body),
                                title = stringResource(R.string.account_load_failed),
                                onRetry = {
                                    scope.launch {
                                        try { container.loadAccount() } catch (_: Exception) {}
                                    }
                                },
                                onRetryAuthState = {
                                    scope.launch {
                                        try { appState.retrySession() } catch (_: Exception) {}
                                    }
                                },
                                isRetrying = bootstrapLoading,
                            )
                        }

                        // Bootstrap known and daemon is paired, show main UI
                        else -> {
                            // Unit key, so this check runs each time the main UI enters
                            // composition, including after returning from another gate.
                            LaunchedEffect(Unit) {
                                try {
                                    container.bootstrapStore.checkNow()
                                } catch (_: Exception) {
                                }
                            }

                            // When true, the renew gate replaces the scaffold below. The grant
                            // card and demo banner still draw, but the beginner guide does not.
                            val shouldShowRenewGate by container.entitlementGateStore.shouldShowRenewGate.collectAsState()
                            val isPro by container.subscriptionStore.isPro.collectAsState()
                            val terminalFontSize by container.themeStore.terminalFontSize.collectAsState()
                            val terminalFixedFontSize by container.themeStore.terminalFixedFontSize.collectAsState()
                            val terminalEdgeInsetDp by container.themeStore.terminalEdgeInsetDp.collectAsState()
                            val terminalHistoryLimit by container.themeStore.terminalHistoryLimit.collectAsState()
                            val terminalScrollSensitivity by container.themeStore.terminalScrollSensitivity.collectAsState()
                            val wallpaperPath by container.themeStore.wallpaperPath.collectAsState()
                            val terminalBgOpacity by container.themeStore.terminalBgOpacity.collectAsState()
                            val terminalBgBlurRadius by container.themeStore.terminalBgBlurRadius.collectAsState()
                            val sessionsBoard by container.sessionsStore.board.collectAsState()
                            val acknowledgedIds by container.sessionsStore.acknowledged.collectAsState()
                            // The board tab badge is the number of sessions on the board that are
                            // not in the acknowledged set.
                            val unacknowledgedCount = SessionsStore.unacknowledgedCount(
                                sessionsBoard, acknowledgedIds,
                            )
                            val paneStatuses by container.paneStatusStore.statuses.collectAsState()
                            // Counts panes whose status is awaiting an owner action;
                            // inboxTabBadgeCount turns that count into the inbox badge value.
                            val inboxBadgeCount = inboxTabBadgeCount(
                                paneStatuses.values.count { status ->
                                    PaneAwaitingStore.isOwnerActionAwaiting(status)
                                },
                            )
                            val paneState by container.paneStore.state.collectAsState()
                            val visiblePanes = paneState.panes
                            // Keyed on the pane list only, so the board and current pane id are
                            // read as they stand when the list changes.
                            LaunchedEffect(visiblePanes) {
                                try {
                                    container.paneAwaitingStore.resolveStaleAwaitingTasks(
                                        paneState.board,
                                        paneState.currentPaneId,
                                    )
                                } catch (_: Exception) {
                                }
                            }
                            // Keyed on the whole pane state, so any change, including a new
                            // current pane, is synced.
                            LaunchedEffect(paneState) {
                                try {
                                    container.syncCurrentPaneStatus(paneState)
                                } catch (_: Exception) {
                                }
                            }

                            val pendingPush by container.pushManager.pending.collectAsState()
                            val activeSessionId = remember { mutableStateOf<String?>(null) }
                            val jumpTargetSession = remember { mutableStateOf<String?>(null) }
                            val showReconnect = remember { mutableStateOf(false) }
                            val boardHasPendingReconnect = remember { mutableStateOf(false) }
                            // The sheet shows if either source asks for it. For example, a
                            // terminal's onReconnect flag false with the drawer reporting a
                            // pending reconnect still shows it.
                            val showReconnectSheet = showReconnect.value || boardHasPendingReconnect.value
                            val selectedTabIndex = remember { mutableStateOf<Int?>(null) }
                            val boardUiState = rememberBoardUiState()

                            // Routes a tapped push by result kind. A session sets the jump target
                            // and clears the open session so the board can scroll to it. A pane or
                            // inbox result drops any intro and opens that session, and board or
                            // drawer clears both; other kinds change nothing.
                            LaunchedEffect(pendingPush) {
                                val destination = pendingPush ?: return@LaunchedEffect
                                val result = container.openPushDestination(state.login, destination)
                                when (result.kind) {
                                    "session" -> {
                                        jumpTargetSession.value = result.sessionId
                                        activeSessionId.value = null
                                    }
                                    "pane", "inbox" -> {
                                        introStep.value = null
                                        activeSessionId.value = result.sessionId
                                    }
                                    "board", "drawer" -> {
                                        activeSessionId.value = null
                                        jumpTargetSession.value = null
                                    }
                                    else -> {}
                                }
                                // Called only after the routing above, so the destination's effect
                                // on local state is applied before it is dropped.
                                container.pushManager.clearPending()
                            }

                            Box(modifier = Modifier.fillMaxSize()) {
                                when {
                                    // The renew gate offers only renewal through the paywall or
                                    // sign-out.
                                    shouldShowRenewGate -> {
                                        RenewGateScreen(
                                            onRenew = {
                                                container.subscriptionStore.requestPaywall()
                                            },
                                            onSignOut = {
                                                scope.launch { appState.logout() }
                                            },
                                        )
                                    }

                                    else -> {
                                        // The scaffold owns tab navigation and receives each tab's
                                        // content as a slot lambda; state held here flows in as
                                        // plain values.
                                        MainScaffold(
                                            modifier = Modifier.fillMaxSize(),
                                            email = state.login,
                                            onLogout = { scope.launch { appState.logout() } },
                                            initialTab = container.initialTab,
                                            boardUnacknowledgedCount = unacknowledgedCount,
                                            inboxAttentionCount = inboxBadgeCount,
                                            trialDaysRemaining = trialEntitlement?.trial?.let { trial ->
                                                if (trial.state != "active") {
                                                    // Any trial state other than active yields no day
                                                    // count; for example, a trial with state expired
                                                    // passes null whatever daysLeft holds.
                                                    null
                                                } else {
                                                    trial.daysLeft
                                                }
                                            },
                                            trialIsPro = isPro,
                                            onUpgrade = { container.subscriptionStore.requestPaywall() },
                                            introStep = introStep.value,
                                            onIntroDismissed = { introStep.value = null },
                                            activeSessionId = activeSessionId.value,
                                            jumpTargetSessionId = jumpTargetSession.value,
                                            showReconnectSheet = showReconnectSheet,
                                            paneContent = { paneId, onClose ->
                                                TerminalPaneScreen(
                                                    container = container,
                                                    relayClient = relayClient,
                                                    paneId = paneId,
                                                    onClose = onClose,
                                                    fontSize = terminalFontSize,
                                                    fixedFontSize = terminalFixedFontSize,
                                                    edgeInsetDp = terminalEdgeInsetDp,
                                                    historyLimit = terminalHistoryLimit,
                                                    scrollSensitivity = terminalScrollSensitivity,
                                                    wallpaperPath = wallpaperPath,
                                                    bgOpacity = terminalBgOpacity,
                                                    bgBlurRadius = terminalBgBlurRadius,
                                                    onReconnect = { showReconnect.value = true },
                                                    onSelectTab = { selectedTabIndex.value = it },
                                                    onShowIntro = { introStep.value = it },
                                                    onJumpToSession = { jumpTargetSession.value = it },
                                                )
                                            },
                                            inboxContent = { modifier, onOpenPane ->
                                                InboxScreen(
                                                    container = container,
                                                    onOpenPane = onOpenPane,
                                                    onSelectTab = { selectedTabIndex.value = it },
                                                    modifier = modifier,
                                                )
                                            },
                                            boardContent = { modifier, onOpenPane ->
                                                BoardScreen(
                                                    container = container,
                                                    uiState = boardUiState,
                                                    jumpTargetSessionId = jumpTargetSession.value,
                                                    onJumpTargetConsumed = { jumpTargetSession.value = null },
                                                    onOpenPane = onOpenPane,
                                                    onSelectTab = { selectedTabIndex.value = it },
                                                    modifier = modifier,
                                                )
                                            },
                                            drawerContent = { modifier, onOpenPane, onClose ->
                                                SessionDrawer(
                                                    container = container,
                                                    onOpenPane = onOpenPane,
                                                    onClose = onClose,
                                                    onPendingReconnectChange = { boardHasPendingReconnect.value = it },
                                                    onSelectTab = { selectedTabIndex.value = it },
                                                    modifier = modifier,
                                                )
                                            },
                                            settingsContent = { modifier ->
                                                SettingsScreen(
                                                    login = state.login,
                                                    container = container,
                                                    relayClient = relayClient,
                                                    isPro = isPro,
                                                    entitlement = trialEntitlement,
                                                    onLogout = { scope.launch { appState.logout() } },
                                                    onOpenUrl = { url ->
                                                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                                    },
                                                    modifier = modifier,
                                                )
                                            },
                                            entitlementOverlay = if (!showPaywall && !shouldShowEntitlementOverlay && trialEntitlement != null) {
                                                {
                                                    // Filled only when the paywall is hidden, no
                                                    // full-screen overlay is showing and an entitlement
                                                    // exists. The inner let renders nothing if the
                                                    // entitlement has become null by draw time.
                                                    trialEntitlement?.let { entitlement ->
                                                        EntitlementRenderer(
                                                            value = entitlement,
                                                            callbacks = entitlementActions,
                                                            modifier = Modifier,
                                                        )
                                                    }
                                                }
                                            } else {
                                                // null leaves the scaffold with no entitlement slot.
                                                null
                                            },
                                        )
                                    }
                                }

                                // Drawn after the main content in the same Box, so the card sits
                                // on top at the bottom centre.
                                val targetGrantStore = container.targetGrantStore
                                // Target grant card pinned to the bottom of the main UI
                                TargetGrantCard(
                                    targetGrantStore = targetGrantStore,
                                    modifier = Modifier
                                        .align(Alignment.BottomCenter)
                                        .padding(TermioSpacing.md),
                                )

                                // Read from the store once when the main UI enters composition.
                                // Dismissing records the guide as seen and hides it locally at the
                                // same time.
                                val showBeginnerGuide = remember { mutableStateOf(container.onboardingStore.shouldShowBeginnerGuide()) }
                                // Suppressed behind the renew gate so the guide does not cover the
                                // renewal choice.
                                if (showBeginnerGuide.value && !shouldShowRenewGate) {
                                    BeginnerGuideScreen(onDismiss = {
                                        container.onboardingStore.markBeginnerGuideSeen()
                                        showBeginnerGuide.value = false
                                    })
                                }

                                // Both conditions are required: demo mode and a non-null exit
                                // callback.
                                if (container.demoMode && onExitDemo != null) {
                                    DemoModeBanner(onExit = onExitDemo)
                                }
                            }
                        }
                    }
                }
                // Drawn last in the outer Box, so it covers any signed-in screen; dismissal goes
                // through the store, whose flow removes it.
                if (showPaywall) {
                    PaywallScreen(
                        store = container.subscriptionStore,
                        onDismiss = { container.subscriptionStore.dismissPaywall() },
                        termsUrl = container.termsUrl,
                        privacyUrl = container.privacyUrl,
                        entitlement = trialEntitlement,
                    )
                }
            }
        }
    }
}
