/*
 * Binds one pane to the unhide callback, so invoking it calls onUnhide with that pane.
 */
package com.selderel.termio.ui.panes

import com.selderel.termio.model.PaneEntry

private class UnhidePaneAction(
    private val onUnhide: (PaneEntry) -> Unit,
    private val pane: PaneEntry,
) : () -> Unit {
    override fun invoke() = onUnhide(pane)
}
