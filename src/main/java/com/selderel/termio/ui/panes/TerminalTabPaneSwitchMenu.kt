/*
 * Adds two dropdown entries that step the selected pane backward or forward through the connected
 * group's panes. Each click first closes the menu through the shared MutableState. It then hands
 * the pane list, selection state, persistence callback, sessions store, focus flag, scope and
 * actions to switchPane with a step of -1 or 1.
 */
package com.selderel.termio.ui.panes

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.selderel.termio.model.PaneEntry
import com.selderel.termio.store.PaneActions
import com.selderel.termio.store.SessionsStore

import kotlinx.coroutines.CoroutineScope

/** Menu items that close the menu and move the selection to the previous or next connected pane. */
@Composable
internal fun ColumnScope.TerminalTabPaneSwitchMenu(
    showNavArrows: Boolean,
    connectedGroupPanes: List<PaneEntry>,
    persistSelectedPaneId: (String?) -> Unit,
    sessionsStore: SessionsStore,
    focusMacOnSelect: Boolean,
    scope: CoroutineScope,
    actions: PaneActions,
    showPaneSwitchMenuDelegate: MutableState<Boolean>,
    selectedPaneDelegate: MutableState<PaneEntry?>,
) {
    // Nothing is rendered when the arrows are hidden or the group has zero or one panes, because a
    // step would have no other pane to reach.
    if (!showNavArrows || connectedGroupPanes.size <= 1) return

    DropdownMenuItem(
        text = { Text("pane ↑") },
        onClick = { showPaneSwitchMenuDelegate.value = false; switchPane(connectedGroupPanes, selectedPaneDelegate, persistSelectedPaneId, sessionsStore, focusMacOnSelect, scope, actions, -1) },
    )
    DropdownMenuItem(
        text = { Text("pane ↓") },
        onClick = { showPaneSwitchMenuDelegate.value = false; switchPane(connectedGroupPanes, selectedPaneDelegate, persistSelectedPaneId, sessionsStore, focusMacOnSelect, scope, actions, 1) },
    )
}
