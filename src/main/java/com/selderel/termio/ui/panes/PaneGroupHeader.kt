/*
 * Draws the section header for one pane group, showing the group's label and its pane count.
 */
package com.selderel.termio.ui.panes

import androidx.compose.runtime.Composable
import com.selderel.termio.util.PaneSection

private class PaneGroupHeader(
    private val group: PaneSection,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        SectionHeader(group.label, group.panes.size)
    }
}
