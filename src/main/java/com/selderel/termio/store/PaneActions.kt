package com.selderel.termio.store

import com.selderel.termio.model.WindowResizeResult
import com.selderel.termio.network.AgentGroupResult
import com.selderel.termio.network.RelayError

/** Pane actions the store exposes to the UI. */
interface PaneActions {
    suspend fun focusPane(paneId: String)
    /**
     * The force value is passed through unchanged; null is the default.
     */
    suspend fun killPane(paneId: String, force: String? = null): KillResult

    /** Spawn an agent beside the reference pane; returns the new pane id. */
    suspend fun spawnAgent(referencePaneId: String, model: String): String?

    /** Spawn a solo agent; by default the same as [spawnAgent]. */
    suspend fun spawnSoloAgent(referencePaneId: String, model: String): String? =
        spawnAgent(referencePaneId, model)

    /** Create an Agent Group window. Unavailable unless overridden. */
    @Throws(RelayError.Message::class)
    suspend fun createAgentGroup(
        daemonId: Int,
        count: Int,
        model: String,
        windowName: String?,
        memberModel: String? = null,
    ): AgentGroupResult {
        // error() throws IllegalStateException, not the declared RelayError.Message, unless an
        // implementation overrides this.
        error("Agent Groups are unavailable in this build")
    }

    /** Add agents to an existing Agent Group window. Unavailable unless
     *  overridden. */
    suspend fun addToAgentGroup(
        daemonId: Int,
        windowId: String,
        count: Int,
        model: String,
    ): AgentGroupResult {
        // Like createAgentGroup, this throws IllegalStateException unless overridden.
        error("Agent Groups are unavailable in this build")
    }

    /** Resize the window containing the given pane. */
    suspend fun resizeWindow(
        paneId: String,
        cols: Int?,
        rows: Int?,
        mode: String,
        daemonId: Int?,
    ): WindowResizeResult?
}
