package com.selderel.termio.ui.panes

import com.selderel.termio.model.CrewPaneRole
import com.selderel.termio.model.PaneEntry

/**
 * Both checks are exact matches: "Solo" and "terminal" compare case-sensitively, and only a null
 * kind counts as unset.
 */
object SoloPanePolicy {
    /**
     * A pane can be assigned to the crew only when its role is anything
     * other than [CrewPaneRole.UNASSIGNED].
     */
    fun isCrewAssignable(role: CrewPaneRole): Boolean =
        role != CrewPaneRole.UNASSIGNED

    /**
     * The status badge is shown only on panes in the "Solo" window whose
     * windowKind is "terminal" or unset.
     */
    fun showsBadge(pane: PaneEntry): Boolean =
        pane.windowName == "Solo" &&
            (pane.windowKind == "terminal" || pane.windowKind == null)
}
