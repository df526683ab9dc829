package com.selderel.termio.store

import com.selderel.termio.model.WindowResizeResult
import com.selderel.termio.network.AgentGroupResult
import com.selderel.termio.network.RelayClient
import com.selderel.termio.network.RelayError

/**
 * [PaneActions] over the cloud relay: control ops — focus is
 * best-effort, kill refreshes the [paneStore] (by injected reference), spawn
 * returns the new pane id, resize relays a window resize. Focus, spawn and
 * resize swallow their own failure; kill maps failures to a [KillResult];
 * the agent-group calls pass errors through.
 */
class RelayPaneActions(
    private val relay: RelayClient,
    private val paneStore: PaneStore,
) : PaneActions {
    override suspend fun focusPane(paneId: String) {
        runCatching { relay.focusPane(paneId) }
    }

    /**
     * A throw from refresh also ends in Failed, even though the kill itself already went through.
     */
    override suspend fun killPane(paneId: String, force: String?): KillResult = try {
        relay.killPane(paneId, force = force)
        paneStore.refresh()
        KillResult.Ok
    } catch (a: RelayError.RecentActivity) {
        KillResult.NeedsForce(forceKey = a.forceKey, warning = a.warning)
    } catch (e: Exception) {
        KillResult.Failed(e.message ?: "Couldn't kill pane")
    }

    /**
     * Any relay failure becomes null, so callers cannot tell an error from a missing pane id.
     */
    override suspend fun spawnAgent(referencePaneId: String, model: String): String? =
        runCatching { relay.spawnAgent(referencePaneId, model, null, null) }
            .getOrNull()

    override suspend fun spawnSoloAgent(referencePaneId: String, model: String): String? =
        runCatching { relay.spawnAgent(referencePaneId, model, null, null, solo = true) }
            .getOrNull()

    /**
     * Null covers both a thrown error and a relay that returned nothing.
     */
    override suspend fun resizeWindow(
        paneId: String,
        cols: Int?,
        rows: Int?,
        mode: String,
        daemonId: Int?,
    ): WindowResizeResult? =
        runCatching { relay.resizeWindow(paneId, cols = cols, rows = rows, mode = mode, daemonId = daemonId) }
            .getOrNull()

    /** Relays the daemon's agent-group creation verbatim. */
    @Throws(RelayError.Message::class)
    override suspend fun createAgentGroup(
        daemonId: Int,
        count: Int,
        model: String,
        windowName: String?,
        memberModel: String?,
    ): AgentGroupResult =
        relay.createAgentGroup(daemonId, count, model, windowName, memberModel)

    /**
     * Unlike the ops above, relay errors propagate to the caller here.
     */
    override suspend fun addToAgentGroup(
        daemonId: Int,
        windowId: String,
        count: Int,
        model: String,
    ): AgentGroupResult =
        relay.addToAgentGroup(daemonId, windowId, count, model)
}
