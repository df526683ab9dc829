/*
 * Builds the inbox tab by handing the AppContainer's stores to InboxScreen and wrapping container
 * actions and hoisted state into callbacks. The callbacks are remembered, so InboxScreen gets the
 * same lambda instances across recompositions. Opening a pane, following, paywall requests and
 * immersive changes all flow back out through these callbacks to the container or to the caller's
 * MutableState objects.
 */
package com.selderel.termio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.selderel.termio.di.AppContainer
import com.selderel.termio.ui.inbox.InboxScreen
import com.selderel.termio.ui.terminal.TerminalOpenLatencySample

@Composable
internal fun TermioAppInbox(
    container: AppContainer,
    terminalOriginTab: MutableState<Int?>,
    inboxImmersive: MutableState<Boolean>,
    mod: Modifier,
    switchToTerminal: () -> Unit,
    selectedPaneId: String?,
    deepLinkSlug: String?,
    onDeepLinkConsumed: () -> Unit,
) {
    val inboxStore = container.inboxStore
    val paneAwaitingStore = container.paneAwaitingStore
    val fileInboxStore = container.fileInboxStore
    val notificationsStore = container.notificationsStore
    // Opening a pane first selects it in the latency sampler, then saves it as the selected pane
    // and marks it last opened; keying on container means a new container yields a new lambda.
    val openPane = remember(container) {
        { paneId: String ->
            TerminalOpenLatencySample.select(paneId)
            container.persistSelectedPaneId(paneId)
            container.markLastOpenedPane(paneId)
        }
    }
    // Writes 3 into terminalOriginTab before calling switchToTerminal, so the origin tab is
    // already set when the switch happens.
    val goFollowing = remember(switchToTerminal) { { terminalOriginTab.value = 3; switchToTerminal() } }
    val daemonStore = container.daemonStore
    val downloadFile = container.downloadFile
    val requestPaywall = remember(container) {
        { container.subscriptionStore.requestPaywall() }
    }
    val setInboxImmersive = remember { { imm: Boolean -> inboxImmersive.value = imm } }
    InboxScreen(
        inboxStore = inboxStore,
        paneAwaitingStore = paneAwaitingStore,
        fileInboxStore = fileInboxStore,
        notificationsStore = notificationsStore,
        onOpenPaneTerminal = openPane,
        onGoFollowing = goFollowing,
        daemonStore = daemonStore,
        modifier = mod,
        downloadFile = downloadFile,
        selectedPaneId = selectedPaneId,
        onRequestPaywall = requestPaywall,
        onImmersiveChange = setInboxImmersive,
        deepLinkSlug = deepLinkSlug,
        onDeepLinkConsumed = onDeepLinkConsumed,
    )
}
