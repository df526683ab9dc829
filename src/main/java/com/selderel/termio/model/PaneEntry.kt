package com.selderel.termio.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One pane the daemon has registered. When no live data is available the
 * string fields stay blank and the optional ones stay null.
 */
@Serializable
data class PaneEntry(
    val paneId: String,
    val label: String = "",
    val registeredAt: Int = 0,
    val sessionName: String = "",
    val windowIndex: Int = 0,
    val windowName: String = "",
    val paneIndex: Int = 0,
    val paneTitle: String = "",
    val cwdBasename: String = "",
    val cmd: String = "",
    val topicPreview: String = "",
    val crewId: String? = null,
    val windowId: String? = null,
    /** Serialized as `agentKind`. */
    @SerialName("agentKind")
    val daemonAgentKind: String? = null,
    val model: String? = null,
    val modelLabel: String? = null,
    val modelReason: String? = null,
    val modelObservation: String? = null,
    val modelSource: String? = null,
    val windowKind: String? = null,
    val takeoverHomeWindowId: String? = null
) {
    /** Alias for `paneId`. */
    val id: String get() = paneId

    /** True when this window is a pane parked by shell takeover. */
    val isTakeoverParked: Boolean get() = !takeoverHomeWindowId.isNullOrEmpty()

    /**
     * Reads paneTitle only when cmd is exactly empty. A whitespace-only cmd is still passed to
     * CrewAgentKind.from unchanged.
     */
    val agentKind: CrewAgentKind
        get() = CrewAgentKind.from(cmd.ifEmpty { paneTitle })

    /** Heuristic badge kind from the command, pane title and window name. */
    val agentBadgeKind: RoutingAgentKind?
        get() = heuristicAgentBadgeKind(cmd, paneTitle, windowName)

    /**
     * Combines the daemon-reported kind (serialized as agentKind, null when the daemon sent none)
     * with the heuristic badge kind; resolveDisplayAgentKind decides between them, so do not read
     * either field alone for display.
     */
    val displayAgentKind: RoutingAgentKind?
        get() = resolveDisplayAgentKind(daemonAgentKind, agentBadgeKind)
}
