/*
 * Exposes the task board as a composable called with a modifier and a switch callback; picking a
 * pane saves it in the container, writes the shared deep-link pane and origin tab, then switches
 * to the terminal.
 */
package com.selderel.termio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.selderel.termio.di.AppContainer
import com.selderel.termio.ui.board.BoardScreen
import com.selderel.termio.ui.board.BoardUiState
import com.selderel.termio.ui.terminal.TerminalOpenLatencySample

class BoardRoute(
  private val container: AppContainer,
  private val boardUiState: BoardUiState,
  private val terminalDeepLinkPaneId: MutableState<String?>,
  private val terminalOriginTab: MutableState<Int?>,
) {
  @Composable
  operator fun invoke(mod: Modifier, switchToTerminal: () -> Unit) {
    // Keyed only on container and switchToTerminal, so a new lambda is built only when one of them
    // changes.
    val onPaneSelected: (String) -> Unit = remember(container, switchToTerminal) {
      { paneId ->
        TerminalOpenLatencySample.select(paneId)
        container.persistSelectedPaneId(paneId)
        container.markLastOpenedPane(paneId)
        terminalDeepLinkPaneId.value = paneId
        terminalOriginTab.value = 2
        switchToTerminal()
      }
    }
    BoardScreen(
      container.taskBoardStore,
      mod,
      onPaneSelected,
      boardUiState,
    )
  }
}
