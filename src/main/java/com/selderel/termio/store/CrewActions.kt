package com.selderel.termio.store

import com.selderel.termio.model.AgentModelOption
import com.selderel.termio.network.AddWorkerResult
import com.selderel.termio.network.CrewCreateResult
import com.selderel.termio.network.RelayError

/**
 * Driver actions the Crew + fleet stores submit. These suspend fns report only acceptance / the
 * resulting binding.
 */
interface CrewActions {
    /**
     * Suspends until the driver accepts the binding and returns it as a String. The manager pane
     * is passed separately from memberPaneIds.
     */
    suspend fun bindCrew(project: String, managerPaneId: String, memberPaneIds: List<String>): String
    suspend fun reprimeManager(project: String): String
    suspend fun assignTask(paneId: String, task: String, crewId: String): String
    /**
     * Keyed by pane only and returns nothing, unlike assignTask, which also takes a crew id and
     * returns a String.
     */
    suspend fun completeTask(paneId: String)
    suspend fun removeCoworker(project: String, paneId: String)
    /** Mid-crew coworker insert into crew [crewId]: spawns [count] workers of [agent], with an
     *  optional [model] override. */
    @Throws(RelayError.Message::class)
    suspend fun addCoworker(crewId: String, agent: String?, model: String? = null, count: Int? = null): AddWorkerResult
    /**
     * Failures arrive as a thrown RelayError.Message, not inside CrewCreateResult. agentRoot may
     * be null.
     */
    @Throws(RelayError.Message::class)
    suspend fun createCrew(project: String, size: Int, model: String, agent: String, task: String?, agentRoot: String?): CrewCreateResult
    /** Multi-daemon create: identical to [createCrew] but routed to a specific daemon.
     *  Default body delegates to [createCrew] (local). */
    @Throws(RelayError.Message::class)
    suspend fun createCrewOnDaemon(project: String, size: Int, model: String, agent: String, task: String?, agentRoot: String?, daemonId: Int): CrewCreateResult =
        createCrew(project, size, model, agent, task, agentRoot)

    suspend fun disbandProject(project: String)
    /**
     * The default spawnAgentOnDaemon drops daemonId and calls this, so a driver without that
     * override spawns every agent locally.
     */
    suspend fun spawnAgent(referencePaneId: String?, model: String, windowName: String?): String
    /** Fleet-level spawn: like [spawnAgent] but routed to a given daemon. Default body
     *  delegates to [spawnAgent] (local). */
    suspend fun spawnAgentOnDaemon(referencePaneId: String?, model: String, windowName: String?, daemonId: Int): String =
        spawnAgent(referencePaneId, model, windowName)
    /** Single-pane kill — closes the ONE pane, NOT the whole window. Default body throws
     *  [UnsupportedOperationException]. */
    @Throws(RelayError.RecentActivity::class)
    suspend fun killPane(paneId: String) {
        // The optional operations from here down throw UnsupportedOperationException by default.
        // Callers must catch it alongside the declared RelayError.RecentActivity.
        throw UnsupportedOperationException("pane close unavailable")
    }
    /** Whole-window kill for the window of [paneId]. Default body throws
     *  [UnsupportedOperationException]. */
    suspend fun killWindow(paneId: String, daemonId: Int?) {
        // daemonId is nullable here, unlike addToAgentGroup, which always takes a daemon.
        throw UnsupportedOperationException("window close unavailable")
    }
    /** Adds a pane with [model] to the agent group [windowId] on daemon [daemonId]. Default body
     *  throws [UnsupportedOperationException]. */
    suspend fun addToAgentGroup(daemonId: Int, windowId: String, model: String) {
        throw UnsupportedOperationException("agent group add unavailable")
    }
    /** Renames the agent group of [paneId] to [name]. Default body throws
     *  [UnsupportedOperationException]. */
    suspend fun renameAgentGroup(paneId: String, name: String, daemonId: Int?) {
        throw UnsupportedOperationException("agent group rename unavailable")
    }
    /** Renames crew [crewId] to [displayName]. Default body throws [UnsupportedOperationException]. */
    suspend fun renameCrew(crewId: String, displayName: String, daemonId: Int?) {
        throw UnsupportedOperationException("crew rename unavailable")
    }
    /** Model catalog keyed by agent kind; the default body has none (null). */
    suspend fun fetchModelCatalog(): Map<String, List<AgentModelOption>>? = null
    /** Fleet lone-group model assignment. */
    suspend fun setManagerModel(project: String, paneId: String, model: String)
    /** Runtime restore for a retired/unregistered crew manager. */
    suspend fun restoreManager(project: String): String
}
