package com.selderel.termio.util

import com.selderel.termio.model.PaneEntry

data class PaneSection(
    val key: String,
    val label: String,
    val panes: List<PaneEntry>,
    // Inferred from the panes: a "group" window wins, then a "crew" window,
    // then daemon agents on panes without any window kind; otherwise a plain terminal.
    val kind: PaneSectionKind = when {
        /**
         * Order matters: panes mixing group and crew windows count as AGENT_GROUP.
         */
        panes.any { it.windowKind == "group" } -> PaneSectionKind.AGENT_GROUP
        panes.any { it.windowKind == "crew" } -> PaneSectionKind.AGENT_TEAM
        /**
         * With no panes any() is false, so an empty section becomes TERMINAL.
         */
        panes.all { it.windowKind == null } && panes.any { it.daemonAgentKind != null } -> PaneSectionKind.AGENT_TEAM
        else -> PaneSectionKind.TERMINAL
    },
)
