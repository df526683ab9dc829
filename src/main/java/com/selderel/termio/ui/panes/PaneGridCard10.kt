/*
 * Draws one pane in a lazy grid as a card. The grid passes an index, the entry is looked up in the
 * captured list, and the supplied lambdas give its status, label, actions and crew role.
 */
package com.selderel.termio.ui.panes

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.selderel.termio.model.CrewPaneRole
import com.selderel.termio.model.PaneEntry
import com.selderel.termio.model.PaneStatus

internal class PaneGridCard10(
    private val items: List<PaneEntry>,
    private val statusOf: (PaneEntry) -> PaneStatus,
    private val customNameOf: (PaneEntry) -> String,
    private val connectedPaneId: String?,
    private val cardActions: (PaneEntry) -> PaneCardActions,
    private val crewRoleOf: (PaneEntry) -> CrewPaneRole,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: kotlin.Int) {
        // The captured list is indexed directly, so the grid's item count must match items.size;
        // an index past the end throws.
        val item = items[index]
        // A card is selected only when its paneId equals connectedPaneId.
        PaneCard(
            pane = item,
            status = statusOf(item),
            label = customNameOf(item),
            selected = item.paneId == connectedPaneId,
            actions = cardActions(item),
            role = crewRoleOf(item),
        )
    }
}
