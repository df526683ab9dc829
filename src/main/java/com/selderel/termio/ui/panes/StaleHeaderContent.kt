/*
 * Renders the collapsible header for stale panes as a composable function object, taking a ready
 * count rather than a list.
 */
package com.selderel.termio.ui.panes

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selderel.termio.R

private class StaleHeaderContent(
    private val staleCount: Int,
    private val showStale: Boolean,
    private val onToggleStale: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A tap goes to onToggleStale; the header shows a changed state only once the caller
        // builds it with a new showStale.
        CollapsibleHeader(
            title = stringResource(R.string.section_stale),
            count = staleCount,
            expanded = showStale,
            onToggle = onToggleStale,
            testTag = "stale-header",
        )
    }
}
