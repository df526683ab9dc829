/*
 * Groups the five callbacks a pane card invokes for user actions.
 */
package com.selderel.termio.ui.panes

data class PaneCardActions(
    val onConnect: () -> Unit,
    val onRename: () -> Unit,
    val onHide: () -> Unit,
    val onKill: () -> Unit,
    val onSpawnAgent: () -> Unit,
)
