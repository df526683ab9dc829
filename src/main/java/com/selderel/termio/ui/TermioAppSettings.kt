/*
 * Builds the settings tab for a signed-in user by handing SettingsScreen the container's stores
 * and actions, plus callbacks built here. Sign-out and account deletion run as coroutines on the
 * caller's scope against AppState. The upgrade callback asks the subscription store for the
 * paywall. A language change saves the choice through the language manager and then recreates the
 * hosting Activity when the context is one.
 */
package com.selderel.termio.ui

import android.app.Activity
import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.selderel.termio.di.AppContainer
import com.selderel.termio.i18n.AppLanguage
import com.selderel.termio.model.AccountEntitlement
import com.selderel.termio.network.RelayClient
import com.selderel.termio.store.AppState
import com.selderel.termio.store.AuthState
import com.selderel.termio.ui.settings.SettingsScreen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun TermioAppSettings(
    s: AuthState,
    container: AppContainer,
    relayClient: RelayClient?,
    scope: CoroutineScope,
    appState: AppState,
    activityContext: Context,
    isPro: State<Boolean>,
    accountEntitlement: State<AccountEntitlement?>,
    mod: Modifier,
) {
    // Precondition: s must be AuthState.LoggedIn, because any other state makes this cast throw
    // ClassCastException.
    val loggedInState = s as AuthState.LoggedIn
    // trialDaysLeft is non-null only when an entitlement exists and its trial's state is exactly
    // "active"; a null entitlement, a null trial or any other state passes null.
    SettingsScreen(
        login = loggedInState.login,
        isPro = isPro.value,
        trialDaysLeft = accountEntitlement.value?.trial?.takeIf { it.state == "active" }?.daysLeft,
        onUpgrade = remember(container) {
            { container.subscriptionStore.requestPaywall() }
        },
        client = relayClient,
        api = container.relayApi,
        themeStore = container.themeStore,
        regionStore = container.regionStore,
        latencyStore = container.latencyStore,
        languageManager = container.languageManager,
        daemonStore = container.daemonStore,
        messageCache = container.messageCache,
        sessionsStore = container.sessionsStore,
        paneAwaitingStore = container.paneAwaitingStore,
        targetGrantStore = container.targetGrantStore,
        advancedPrefs = container.advancedPrefs,
        setShowTerminalControlKeys = remember(container) { { show: Boolean -> container.showTerminalControlKeys = show } },
        agentRootSyncStore = container.agentRootSyncStore,
        debugModeStore = container.debugModeStore,
        actions = container.settingsActions,
        installerUrl = container.installerUrl,
        generatePairToken = container.generatePairToken,
        claimQrPairToken = container.claimQrPairToken,
        pairStatusCheck = container.checkPairTokenStatus,
        onSignOut = remember(scope, appState) { { scope.launch { appState.logout() } } },
        onDeleteAccount = remember(scope, appState) {
            {
                scope.launch {
                    // Any exception from deleteAccount is caught and discarded, so the launched
                    // coroutine completes normally without reporting a failure.
                    runCatching { appState.deleteAccount() }
                }
            }
        },
        onLanguageChange = remember(container, activityContext) {
            { lang: AppLanguage ->
                container.languageManager.setLanguage(lang)
                (activityContext as? Activity)?.recreate()
            }
        },
        initialRoute = container.debugSettingsRoute,
        modifier = mod,
    )
}
