/*
 * Offline CrewActions for mock and demo mode. Every method calls writable first, so with readOnly
 * set each call throws IllegalStateException before doing anything; otherwise calls return made-up
 * ids built from their arguments, and only renameCrew and restoreManager change the shared
 * MockTmuxSourceState board that MockSessionsSource reads.
 */
package com.selderel.termio.ui.crews

import com.selderel.termio.model.SessionRow
import com.selderel.termio.network.AddWorkerResult
import com.selderel.termio.network.CrewCreateResult
import com.selderel.termio.store.CrewActions

/**
 * Crew actions of mock and demo mode. Demo mode is read-only: every write throws. In mock mode
 * writes succeed locally; renames and manager restores change the board of [MockTmuxSourceState].
 */
class MockCrewActions(private val readOnly: Boolean = false) : CrewActions {

    /**
     * Throwing instead of returning keeps demo mode from reporting a write that never happened.
     */
    private fun writable() {
        if (readOnly) throw IllegalStateException("Demo mode is read-only — no command was sent.")
    }

    override suspend fun bindCrew(project: String, managerPaneId: String, memberPaneIds: List<String>): String {
        writable()
        return "crew-$project"
    }

    override suspend fun reprimeManager(project: String): String {
        writable()
        return project
    }

    override suspend fun assignTask(paneId: String, task: String, crewId: String): String {
        writable()
        return paneId
    }

    override suspend fun completeTask(paneId: String) = writable()

    override suspend fun removeCoworker(project: String, paneId: String) = writable()

    override suspend fun addCoworker(crewId: String, agent: String?, model: String?, count: Int?): AddWorkerResult {
        writable()
        // A null count means one worker; count 3 gives %mock-add-1 to %mock-add-3 with spawned and
        // requested both 3. A count of 0 or less gives an empty id list, since 1..n is then empty.
        val n = count ?: 1
        return AddWorkerResult(paneIds = (1..n).map { "%mock-add-$it" }, spawnedCount = n, requestedCount = n, partial = false)
    }

    override suspend fun createCrew(project: String, size: Int, model: String, agent: String, task: String?, agentRoot: String?): CrewCreateResult {
        writable()
        // One pane per unit of size: project app with size 2 gives crew-app with %mock-app-1 and
        // %mock-app-2.
        return CrewCreateResult(crewId = "crew-$project", panes = (1..size).map { "%mock-$project-$it" })
    }

    override suspend fun disbandProject(project: String) = writable()

    override suspend fun spawnAgent(referencePaneId: String?, model: String, windowName: String?): String {
        writable()
        // Every spawn returns this same fixed pane id.
        return "%mock-spawn"
    }

    override suspend fun renameCrew(crewId: String, displayName: String, daemonId: Int?) {
        writable()
        MockTmuxSourceState.applyRename(crewId, displayName)
    }

    override suspend fun setManagerModel(project: String, paneId: String, model: String) = writable()

    override suspend fun restoreManager(project: String): String {
        writable()
        // The restored manager joins crew-<project>, the same crew id that bindCrew and createCrew
        // return for that project.
        val manager = SessionRow(paneId = "%mock-manager", agent = "claude", project = project, status = "idle", role = "manager", crewId = "crew-$project")
        MockTmuxSourceState.applyRestoredManager(project, manager)
        return manager.paneId
    }
}
