/*
 * Composes the terminal pane by handing TerminalTab the container's stores and flags, plus
 * App-level display settings held in State objects. Settings are read through .value and two flows
 * through collectAsState during composition, so a change to any of them recomposes this call.
 * Navigation runs through three MutableStates. The origin tab, set by another tab, is cleared on
 * exit or when a pane opens. The requested tab receives the return target. The deep-link pane id
 * is cleared once TerminalTab reports it consumed.
 */
package com.selderel.termio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import com.selderel.termio.di.AppContainer
import com.selderel.termio.network.RelayClient
import com.selderel.termio.ui.panes.TerminalTab

/**
 * 终端 pane 的内容:把 [AppContainer] 里的各个 store、开关与 App 级终端设置
 * (字号、边距、历史、滚动、壁纸)接到 [TerminalTab]。
 */
class TerminalTabContent(
    private val container: AppContainer,
    private val relayClient: RelayClient?,
    private val terminalFontSizeDelegate: State<Float>,
    private val terminalFixedFontSizeDelegate: State<Boolean>,
    private val terminalEdgeInsetDpDelegate: State<Int>,
    private val terminalHistoryLimitDelegate: State<Int>,
    private val terminalScrollSensitivityDelegate: State<Float>,
    private val terminalWallpaperPathDelegate: State<String?>,
    private val terminalWallpaperOpacityDelegate: State<Float>,
    private val terminalWallpaperBlurRadiusDelegate: State<Float>,
    private val terminalImmersiveDelegate: MutableState<Boolean>,
    private val terminalOriginTabDelegate: MutableState<Int?>,
    private val requestedTabDelegate: MutableState<Int?>,
    private val terminalDeepLinkPaneIdDelegate: MutableState<String?>,
) {
    /**
     * After onPaneOpened has nulled the origin, onExitToParent finds nothing and leaves every
     * state untouched, so exiting no longer switches tabs. onTerminalActiveChanged writes straight
     * into the immersive MutableState. onCreatePane forwards project, index and agent unchanged to
     * sessionsStore.markCrewPending. relayClient may be null and is passed through as is.
     */
    @Composable
    operator fun invoke(modifier: Modifier, deepLinkPaneId: String?) {
        // Named from showPaneHeader on: several neighbours share a type, so a positional slip still
        // compiles. The collapse toggle negates container.controlKeyBarCollapsed, not the collected
        // flow value.
        TerminalTab(
            container.paneStore,
            container.paneStatusStore,
            container.hiddenPaneStore,
            container.paneNameStore,
            container.paneMruStore,
            container.paneOrderStore,
            container.daemonStore,
            container.paneAwaitingStore,
            container.paneActions,
            SnapshotStoreRef(container),
            EvictSnapshotStoreRef(container),
            ConversationStoreRef(container),
            container.messageDraftStore,
            container.focusMacOnSelect,
            PersistPaneIdRef(container),
            container.initialSelectedPaneId,
            true,
            showPaneHeader = container.showTerminalHeader,
            alwaysShowAskUserQuestion = container.askUserQuestionCardsEnabled,
            showControlKeyToolbar = container.showTerminalControlKeysFlow.collectAsState().value,
            showKeyboardAccessory = !container.controlKeyBarCollapsedFlow.collectAsState().value,
            onOpenSettings = { container.controlKeyBarCollapsed = !container.controlKeyBarCollapsed },
            showFloatingIcons = container.showFloatingControls,
            terminalWrapLines = !container.fitWidthEnabled,
            sharedImage = container.mockComposerAttachment,
            deepLinkPaneId = deepLinkPaneId,
            terminalFontSize = terminalFontSizeDelegate.value,
            blockCursor = terminalFixedFontSizeDelegate.value,
            edgeInset = terminalEdgeInsetDpDelegate.value,
            scrollbackLines = terminalHistoryLimitDelegate.value,
            terminalLineSpacing = terminalScrollSensitivityDelegate.value,
            wallpaperUri = terminalWallpaperPathDelegate.value,
            wallpaperDim = terminalWallpaperOpacityDelegate.value,
            wallpaperBlur = terminalWallpaperBlurRadiusDelegate.value,
            latencyStore = container.latencyStore,
            fileInboxStore = container.fileInboxStore,
            sessionsStore = container.sessionsStore,
            projectOrderStore = container.projectOrderStore,
            crewActions = container.sessionsStore.crew,
            selectedProject = container.agentRootPath,
            onCreatePane = { project, atIndex, agent -> container.sessionsStore.markCrewPending(project, atIndex, agent) },
            onTerminalActiveChanged = { immersive -> terminalImmersiveDelegate.value = immersive },
            onExitToParent = {
                // 有返回地址时:清掉它并切回来源 tab
                val returnedTab = terminalOriginTabDelegate.value
                if (returnedTab != null) {
                    // The origin is cleared before the tab request so that a repeated exit does
                    // nothing. For example, with origin 1 this write sets null and the next line
                    // requests tab 1. A second exit then reads null and stops.
                    terminalOriginTabDelegate.value = null
                    // Only the index is stored here. The actual switch happens wherever this
                    // MutableState is read, and the write triggers recomposition of those readers.
                    requestedTabDelegate.value = returnedTab
                }
            },
            onPaneOpened = { terminalOriginTabDelegate.value = null },
            onDeepLinkConsumed = { terminalDeepLinkPaneIdDelegate.value = null },
            relayClient = relayClient,
            useRealTerminal = container.realTerminalDefault,
            modifier = modifier,
        )
    }
}
