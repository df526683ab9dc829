/*
 * Renders the collapsible header for hidden panes as a composable function object, showing how
 * many are hidden and whether the section is open.
 */
package com.selderel.termio.ui.panes

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selderel.termio.R
import com.selderel.termio.model.PaneEntry

private class HiddenHeaderContent(
    private val hiddenPanes: List<PaneEntry>,
    private val showHidden: Boolean,
    private val onToggleHidden: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The header reads only the list's size, and its open state comes from showHidden, which
        // changes only when the caller reacts to onToggleHidden.
        CollapsibleHeader(
            title = stringResource(R.string.section_hidden),
            count = hiddenPanes.size,
            expanded = showHidden,
            onToggle = onToggleHidden,
            testTag = "hidden-header",
        )
    }
}
