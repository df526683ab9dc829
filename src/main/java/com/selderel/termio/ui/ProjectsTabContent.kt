/*
 * Renders the projects tab by passing the container's session, pane, alias, order and daemon
 * stores to ProjectsScreen. Picking a session row does four things in order: it records the pane
 * for latency sampling, persists it as the selected pane, marks it as last opened, and stores
 * origin tab 1 in a MutableState that the terminal side also takes. Only then does it switch tabs.
 */
package com.selderel.termio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.selderel.termio.di.AppContainer
import com.selderel.termio.ui.projects.ProjectsScreen
import com.selderel.termio.ui.terminal.TerminalOpenLatencySample

/** Projects 标签:显示 [ProjectsScreen],选中 session 后切到终端。 */
class ProjectsTabContent(
    private val container: AppContainer,
    private val terminalOriginTabDelegate: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(modifier: Modifier, switchToTerminal: () -> Unit) {
        ProjectsScreen(
            container.sessionsStore,
            container.paneAwaitingStore,
            container.projectAliasStore,
            container.projectOrderStore,
            container.agentRootPath,
            container.relayApi,
            { sessionRow ->
                TerminalOpenLatencySample.select(sessionRow.paneId)
                container.persistSelectedPaneId(sessionRow.paneId)
                container.markLastOpenedPane(sessionRow.paneId)
                // 设 origin=1,使 terminal 返回时回到这个 tab。
                terminalOriginTabDelegate.value = 1
                // Called last, after the pane id and origin are written, so both are in place
                // before the switch happens.
                switchToTerminal()
            },
            container.daemonStore,
            modifier,
            container.debugProjectsRoute,
            false,
            container.paneActions,
        )
    }
}
