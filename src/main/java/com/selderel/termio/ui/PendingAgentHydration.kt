/*
 * Asks the container to hydrate pending agent asks for the current panes, and skips the call
 * entirely when the pane list is empty.
 */
package com.selderel.termio.ui

import androidx.compose.runtime.State

import com.selderel.termio.di.AppContainer
import com.selderel.termio.store.PaneStore

import kotlinx.coroutines.CoroutineScope

internal fun hydratePendingAgentAsks(
  container: AppContainer,
  scope: CoroutineScope,
  paneStateDelegate: State<PaneStore.State>,
) {
  if (paneStateDelegate.value.panes.isNotEmpty()) {
    container.hydratePendingAgentAsksOnLogin(scope, paneStateDelegate.value.panes)
  }
}
