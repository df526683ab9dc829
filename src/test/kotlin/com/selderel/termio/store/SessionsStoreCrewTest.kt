/*
 * Tests SessionsStore crew actions against two recording doubles: a board source that counts
 * fetches and can fail, and a CrewActions driver that logs each call as a string. The store loads
 * the board, derives crew groups from the session rows, sends actions to the driver and reloads
 * the board afterwards. The tests check the exact driver calls, the optimistic names and pending
 * crews held until the board confirms them, rollback when a call throws, and the error and loading
 * state after a failed load.
 */
package com.selderel.termio.store

import com.selderel.termio.model.SessionRow
import com.selderel.termio.model.SessionsBoard
import com.selderel.termio.network.AddWorkerResult
import com.selderel.termio.network.CrewCreateResult
import com.selderel.termio.network.RelayError
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionsStoreCrewTest {
    /**
     * rows can be swapped between loads to act as the relay's next board; fails makes fetchBoard
     * throw RelayError.Message.
     */
    private class Board(var rows: List<SessionRow>) : SessionsSource {
        var fetches = 0
        var fails = false
        override suspend fun fetchBoard(daemonId: Int?): SessionsBoard {
            fetches++
            if (fails) throw RelayError.Message("relay unreachable")
            return SessionsBoard(board = rows)
        }
        /**
         * The streaming path is never used by these tests.
         */
        override fun boardStream(daemonId: Int?, onReconnecting: ((Boolean) -> Unit)?): Flow<SessionsBoard> = TODO()
    }

    private class Crew : CrewActions {
        val calls = mutableListOf<String>()
        var renameFailure: Exception? = null
        /**
         * Runs inside renameCrew before the optional failure, so a test can read store state while
         * the call is still in flight.
         */
        var onRename: () -> Unit = {}
        override suspend fun bindCrew(project: String, managerPaneId: String, memberPaneIds: List<String>): String {
            calls += "bind $project $managerPaneId $memberPaneIds"
            return "bound"
        }
        override suspend fun renameCrew(crewId: String, displayName: String, daemonId: Int?) {
            calls += "rename $crewId $displayName"
            onRename()
            renameFailure?.let { throw it }
        }
        override suspend fun disbandProject(project: String) { calls += "disband $project" }
        override suspend fun spawnAgent(referencePaneId: String?, model: String, windowName: String?): String {
            calls += "spawn $referencePaneId $model"
            // The returned pane id "%9" is what the next bind call should name as the new manager.
            return "%9"
        }
        override suspend fun reprimeManager(project: String): String = TODO()
        override suspend fun assignTask(paneId: String, task: String, crewId: String): String = TODO()
        override suspend fun completeTask(paneId: String) = TODO()
        override suspend fun removeCoworker(project: String, paneId: String) = TODO()
        override suspend fun addCoworker(crewId: String, agent: String?, model: String?, count: Int?): AddWorkerResult = TODO()
        override suspend fun createCrew(project: String, size: Int, model: String, agent: String, task: String?, agentRoot: String?): CrewCreateResult = TODO()
        override suspend fun setManagerModel(project: String, paneId: String, model: String) = TODO()
        override suspend fun restoreManager(project: String): String = TODO()
    }

    /**
     * One crew c1 with manager %1 and two workers listed out of order, %3 before %2, to check how
     * coworkers are ordered.
     */
    private fun crewRows(name: String) = listOf(
        SessionRow("%1", project = "alpha", role = "manager", crewId = "c1", crewDisplayName = name, windowId = "@1"),
        SessionRow("%3", agent = "codex", project = "alpha", role = "worker", crewId = "c1", windowId = "@1"),
        SessionRow("%2", agent = "codex", project = "alpha", role = "worker", crewId = "c1", windowId = "@1"),
    )

    @Test
    fun crewActionsReachTheDriverAndTheBoardSettlesTheirMarks() = runBlocking {
        val source = Board(crewRows("Alpha"))
        val crew = Crew()
        val store = SessionsStore(source, crew)
        store.load()
        val group = store.group("alpha")!!
        // Coworkers leave out the manager and are ordered by pane id, so %2 comes before %3.
        assertEquals(listOf("%2", "%3"), group.coworkers.map { it.paneId })

        // coworkers[1] is %3, so the bind makes %3 the manager over the remaining [%2].
        store.promoteCoworkerToManager("alpha", group.coworkers[1], group.coworkers)
        store.spawnFreshManager("alpha")
        // The fresh manager is spawned next to the first coworker, %2, using the workers' agent
        // string as the model. It is then bound as "%9" over both workers.
        assertEquals(listOf("bind alpha %3 [%2]", "spawn %2 codex", "bind alpha %9 [%2, %3]"), crew.calls)
        // One initial load plus one board reload after each of the two actions gives 3 fetches.
        assertEquals(3, source.fetches)

        store.renameWindow(group, "Beta")
        assertEquals("rename c1 Beta", crew.calls.last())
        // The new name is held locally, keyed by project, as soon as the rename call succeeds.
        assertEquals(mapOf("alpha" to "Beta"), store.optimisticNames.value)
        source.rows = crewRows("Beta")
        store.load()
        // Once the board itself reports "Beta", the optimistic entry is dropped.
        assertEquals(emptyMap<String, String>(), store.optimisticNames.value)

        store.markCrewPending("gamma", 2, "claude")
        store.disbandProject("gamma")
        assertEquals("disband gamma", crew.calls.last())
        // Disbanding the project also removes its pending crew, marked with size 2 just before.
        assertEquals(emptyMap<String, Any>(), store.pendingCrews.value)
    }

    @Test
    fun aFailedCrewActionRollsBackAndReports() = runBlocking {
        val source = Board(crewRows("Alpha"))
        val crew = Crew()
        val store = SessionsStore(source, crew)
        store.load()
        var nameDuringCall: String? = null
        crew.onRename = { nameDuringCall = store.optimisticNames.value["alpha"] }
        crew.renameFailure = RelayError.Message("crew is busy")

        // The driver's exception reaches the caller unchanged, so the two errors compare equal as
        // values.
        val error = runCatching { store.renameWindow(store.group("alpha")!!, "Beta") }.exceptionOrNull()
        assertEquals(RelayError.Message("crew is busy"), error)
        // The optimistic name was already visible while the rename call ran and was removed only
        // after it failed.
        assertEquals("Beta", nameDuringCall)
        assertNull(store.optimisticNames.value["alpha"])

        source.rows = emptyList()
        store.load()
        val spawn = runCatching { store.spawnFreshManager("alpha") }.exceptionOrNull()
        // With an empty board there is no live pane to spawn beside, so the store fails with this
        // message before calling the driver at all.
        assertEquals(RelayError.Message(CrewManagerRestore.NO_LIVE_PANE_ERROR), spawn)
        assertTrue(crew.calls.none { it.startsWith("spawn") || it.startsWith("bind") })

        source.fails = true
        store.load()
        // A failed load shows the relay's message as the error, still counts as a first load, and
        // clears the loading flag.
        assertEquals("relay unreachable", store.error.value)
        assertEquals(true, store.hasLoadedOnce.value)
        assertEquals(false, store.loading.value)
    }
}
