/*
 * Draws one pane as a row whose trailing label is the localized unhide string. Tapping the row
 * reports that entry through onUnhide.
 */
package com.selderel.termio.ui.panes

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selderel.termio.R
import com.selderel.termio.model.PaneEntry
import com.selderel.termio.model.PaneStatus

internal class PaneGridUnhide15(
    private val items: List<PaneEntry>,
    private val statusOf: (PaneEntry) -> PaneStatus,
    private val customNameOf: (PaneEntry) -> String,
    private val onUnhide: (PaneEntry) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: kotlin.Int) {
        val item = items[index]
        // The tap lambda captures this item, so a tap reports the entry that was shown when the
        // row was composed.
        PaneRow(
            pane = item,
            status = statusOf(item),
            label = customNameOf(item),
            trailingLabel = stringResource(R.string.pane_unhide),
            onTap = { onUnhide(item) },
        )
    }
}
