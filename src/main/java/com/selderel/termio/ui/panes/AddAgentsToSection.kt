/*
 * Adds two "claude" agents to a pane section and refreshes the pane store on success. Agent teams
 * go through crewActions, and agent groups go through the active routing daemon. Any failure
 * message is passed to setActionError.
 */
package com.selderel.termio.ui.panes

import com.selderel.termio.store.CrewActions
import com.selderel.termio.store.DaemonStore
import com.selderel.termio.store.PaneActions
import com.selderel.termio.store.PaneStore
import com.selderel.termio.util.PaneSection
import com.selderel.termio.util.PaneSectionKind

internal suspend fun addAgentsToSection(
    section: PaneSection,
    crewActions: CrewActions?,
    daemonStore: DaemonStore,
    actions: PaneActions,
    paneStore: PaneStore,
    setActionError: (String) -> Unit,
) {
    // Errors thrown in any branch, including the guard error calls, are caught here and never
    // reach the caller.
    val result = runCatching {
        when (section.kind) {
            PaneSectionKind.AGENT_TEAM -> {
                if (crewActions == null) error("Agent team controls unavailable")
                val crew = section.key.removePrefix("crew:")
                crewActions.addCoworker(crew, "claude", count = 2)
            }
            PaneSectionKind.AGENT_GROUP -> {
                val daemonId = daemonStore.activeRoutingDaemonId ?: error("Select a Mac first")
                val group = section.key.removePrefix("group:")
                actions.addToAgentGroup(daemonId, group, 2, "claude")
            }
            PaneSectionKind.TERMINAL -> error("Terminal windows cannot add agents")
        }
    }
    if (result.isSuccess) paneStore.refresh()
    // A failure with no message gets the generic text instead.
    result.exceptionOrNull()?.let { setActionError(it.message ?: "Couldn't add agents") }
}
