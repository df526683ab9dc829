/*
 * Draws one pane group's section header from its label and the number of panes it holds.
 */
package com.selderel.termio.ui.panes

import androidx.compose.runtime.Composable
import com.selderel.termio.util.PaneSection

private class PaneGroupHeaderRow(
    private val group: PaneSection,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        SectionHeader(group.label, group.panes.size)
    }
}
