package com.selderel.termio.ui.panes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selderel.termio.util.PaneSection

/**
 * Binds this group to the add callback, so the card gets a no-argument handler. A new group or
 * callback rebuilds it.
 */
private class AddGroupAgentsContent(
    private val onAddSectionAgents: (PaneSection) -> Unit,
    private val group: PaneSection,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Cached so the card gets a stable click handler across recompositions.
        val onAdd = remember(onAddSectionAgents, group) {
            { onAddSectionAgents(group) }
        }
        AddGroupAgentsCard(onAdd)
    }
}
