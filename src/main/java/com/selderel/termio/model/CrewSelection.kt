package com.selderel.termio.model

/** Pure frontend selection model of a manager and its coworkers. */
data class CrewSelection(
    val managerId: String? = null,
    val coworkerIds: Set<String> = emptySet(),
) {
    /**
     * Picking the current manager again clears it; a new manager is dropped from the coworkers so
     * no pane holds two roles.
     */
    fun chooseManager(paneId: String): CrewSelection {
        return if (managerId == paneId) {
            copy(managerId = null)
        } else {
            copy(managerId = paneId, coworkerIds = coworkerIds - paneId)
        }
    }

    fun toggleCoworker(paneId: String): CrewSelection {
        // The manager cannot also be a coworker, so the toggle is ignored.
        if (managerId == paneId) return this
        return copy(
            coworkerIds = if (paneId in coworkerIds) coworkerIds - paneId else coworkerIds + paneId,
        )
    }

    fun roleOf(paneId: String): CrewPaneRole = when {
        managerId == paneId -> CrewPaneRole.MANAGER
        paneId in coworkerIds -> CrewPaneRole.COWORKER
        else -> CrewPaneRole.UNASSIGNED
    }

    val canBind: Boolean get() = managerId != null && coworkerIds.isNotEmpty()

    companion object {
        /** Locked when the pane already belongs to a crew other than the current one. */
        fun isLocked(crewId: String?, currentCrewId: String?): Boolean =
            !crewId.isNullOrEmpty() && crewId != currentCrewId
    }
}
