/*
 * Acts on the pending push destination. Inbox pushes set the agent slug and request tab 3. Trial
 * pushes refresh the entitlement and may request the paywall. Terminal-pane and approval pushes
 * open the pane in the same way.
 */
package com.selderel.termio.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.selderel.termio.di.AppContainer
import com.selderel.termio.push.PushDestination
import com.selderel.termio.push.TrialPushLanding
import com.selderel.termio.store.AuthState
import com.selderel.termio.ui.terminal.TerminalOpenLatencySample

internal suspend fun handlePushDestination(
  container: AppContainer,
  authState: AuthState,
  pendingPushDelegate: State<PushDestination?>,
  inboxDeepLinkSlugDelegate: MutableState<String?>,
  requestedTabDelegate: MutableState<Int?>,
  terminalDeepLinkPaneIdDelegate: MutableState<String?>,
) {
  when (val destination = pendingPushDelegate.value) {
    is PushDestination.Inbox -> {
      inboxDeepLinkSlugDelegate.value = destination.agentSlug
      requestedTabDelegate.value = 3
    }
    is PushDestination.Trial -> {
      // The cast throws if authState is not LoggedIn, and the entitlement and notice are read only
      // after refresh returns.
      container.trialEntitlementStore.refresh((authState as AuthState.LoggedIn).login)
      val entitlement = container.trialEntitlementStore.entitlement.value
      val notice = container.trialEntitlementStore.notice.value
      if (TrialPushLanding.showsPlans(entitlement, notice != null)) container.subscriptionStore.requestPaywall()
    }
    is PushDestination.TerminalPane -> {
      TerminalOpenLatencySample.select(destination.paneId)
      openTerminalPane(container, terminalDeepLinkPaneIdDelegate, requestedTabDelegate, destination.paneId)
    }
    is PushDestination.Approval -> {
      TerminalOpenLatencySample.select(destination.paneId)
      openTerminalPane(container, terminalDeepLinkPaneIdDelegate, requestedTabDelegate, destination.paneId)
    }
    null -> Unit
  }
  // Reads the delegate again after the when, so consume runs only if a destination is still
  // pending at that point.
  if (pendingPushDelegate.value != null) container.pushManager.consume()
}

/**
 * Mirrors the board's pane selection, but requests tab 0 instead of setting an origin tab.
 */
private fun openTerminalPane(
  container: AppContainer,
  terminalDeepLinkPaneIdDelegate: MutableState<String?>,
  requestedTabDelegate: MutableState<Int?>,
  paneId: String,
) {
  container.persistSelectedPaneId(paneId)
  container.markLastOpenedPane(paneId)
  terminalDeepLinkPaneIdDelegate.value = paneId
  requestedTabDelegate.value = 0
}
