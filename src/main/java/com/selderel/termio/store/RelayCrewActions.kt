/*
 * Adapts a RelayClient to CrewActions for spawning agents, building and binding crews, assigning
 * tasks, and tearing down windows, panes and projects. Each method forwards straight to the relay
 * without keeping state. The OnDaemon variants differ from their plain versions only by passing an
 * explicit daemonId, and the @Throws annotations name the RelayError subtypes that callers should
 * expect.
 */
package com.selderel.termio.store

import com.selderel.termio.model.AgentModelOption
import com.selderel.termio.network.AddWorkerResult
import com.selderel.termio.network.CrewCreateResult
import com.selderel.termio.network.RelayClient
import com.selderel.termio.network.RelayError

/**
 * Relay-backed implementation of [CrewActions], wrapping the relay's
 * crew/lifecycle calls.
 */
class RelayCrewActions(private val relay: RelayClient) : CrewActions {
    override suspend fun fetchModelCatalog(): Map<String, List<AgentModelOption>> =
        relay.fetchModelCatalog()

    /**
     * Forwards model as a named argument and discards the relay's result, so this always returns
     * Unit.
     */
    override suspend fun addToAgentGroup(daemonId: Int, windowId: String, model: String) {
        relay.addToAgentGroup(daemonId, windowId, model = model)
    }

    /**
     * Passes null for the relay's fourth parameter and leaves daemonId at the relay's default,
     * which spawnAgentOnDaemon overrides.
     */
    override suspend fun spawnAgent(
        referencePaneId: String?, model: String, windowName: String?,
    ): String = relay.spawnAgent(referencePaneId, model, windowName, null)

    override suspend fun spawnAgentOnDaemon(
        referencePaneId: String?, model: String, windowName: String?, daemonId: Int,
    ): String = relay.spawnAgent(referencePaneId, model, windowName, null, daemonId = daemonId)

    override suspend fun renameAgentGroup(paneId: String, name: String, daemonId: Int?) =
        relay.renameAgentGroup(paneId, name, daemonId)

    override suspend fun killWindow(paneId: String, daemonId: Int?) = relay.killWindow(paneId, daemonId)

    /**
     * Declared to throw RelayError.RecentActivity, unlike killWindow, which declares nothing.
     */
    @Throws(RelayError.RecentActivity::class)
    override suspend fun killPane(paneId: String) = relay.killPane(paneId)

    /**
     * The relay's createCrew takes an optional trailing daemonId; it is omitted here, while
     * createCrewOnDaemon supplies it positionally.
     */
    @Throws(RelayError.Message::class)
    override suspend fun createCrew(
        project: String, size: Int, model: String,
        agent: String, task: String?, agentRoot: String?,
    ): CrewCreateResult = relay.createCrew(
        project, size, model, agent, task, agentRoot,
    )

    @Throws(RelayError.Message::class)
    override suspend fun createCrewOnDaemon(
        project: String, size: Int, model: String,
        agent: String, task: String?, agentRoot: String?, daemonId: Int,
    ): CrewCreateResult =
        relay.createCrew(
            project, size, model, agent, task, agentRoot, daemonId,
        )

    /**
     * Returns the string the relay yields for the binding; memberPaneIds is passed as given, an
     * empty list included.
     */
    override suspend fun bindCrew(
        project: String, managerPaneId: String, memberPaneIds: List<String>,
    ): String = relay.bindCrew(
        project, managerPaneId, memberPaneIds,
    )

    override suspend fun restoreManager(project: String): String = relay.restoreManager(project)

    /**
     * agent, model and count are nullable and are forwarded as null when not given.
     */
    @Throws(RelayError.Message::class)
    override suspend fun addCoworker(
        crewId: String, agent: String?, model: String?, count: Int?,
    ): AddWorkerResult = relay.addCoworker(crewId, agent, model, count)

    override suspend fun assignTask(paneId: String, task: String, crewId: String): String =
        relay.assignTask(paneId, task, crewId)

    override suspend fun completeTask(paneId: String) = relay.completeTask(paneId)
    override suspend fun reprimeManager(project: String): String = relay.reprimeManager(project)

    override suspend fun setManagerModel(project: String, paneId: String, model: String) =
        relay.setManagerModel(project, paneId, model)

    override suspend fun disbandProject(project: String) = relay.disbandProject(project)

    override suspend fun renameCrew(
        crewId: String, displayName: String, daemonId: Int?,
    ) = relay.renameCrew(crewId, displayName, daemonId)

    override suspend fun removeCoworker(project: String, paneId: String) =
        relay.removeCoworker(project, paneId)
}
