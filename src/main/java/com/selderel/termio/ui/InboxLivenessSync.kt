/*
 * Gives the inbox store the set of current pane ids, with duplicates collapsed, and whether a
 * connected machine name is present.
 */
package com.selderel.termio.ui

import androidx.compose.runtime.State

import com.selderel.termio.di.AppContainer
import com.selderel.termio.store.PaneStore

internal fun syncInboxLiveness(
  container: AppContainer,
  paneStateDelegate: State<PaneStore.State>,
) {
  val panes = paneStateDelegate.value.panes
  container.inboxStore.updateLiveness(
    panes.map { it.paneId }.toSet(),
    paneStateDelegate.value.connectedMachineName != null,
  )
}
