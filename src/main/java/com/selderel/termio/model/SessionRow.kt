/*
 * Holds one session's state as a serializable data class keyed by paneId, with project, status,
 * crew, model, context and window details carried as optional fields that mostly default to null
 * or fixed strings.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

/**
 * The generated serializer lets any absent key take the default shown; paneId alone has no
 * default, so input lacking it fails to decode.
 */
@Serializable
data class SessionRow(
    val paneId: String,
    val addr: String = "",
    val agent: String = "claude",
    val agentKind: String? = null,
    val project: String = "unknown",
    val status: String = "unknown",
    val idleState: String? = null,

    val needsHuman: Boolean = false,
    val crewAlert: String? = null,
    val goal: String? = null,
    val goalSource: String? = null,
    val summary: String? = null,
    val role: String? = null,
    val crewId: String? = null,
    val crewDisplayName: String? = null,
    val crewCreatedAt: Long? = null,

    val managerModel: String? = null,

    val contextPct: Double? = null,
    val task: String? = null,
    val load: String? = null,

    val model: String? = null,
    val modelLabel: String? = null,
    val modelReason: String? = null,

    val modelObservation: String? = null,
    val modelSource: String? = null,

    val topic: String? = null,

    val contextTokens: Int? = null,
    val contextWindow: Int? = null,

    val windowName: String? = null,
    val windowId: String? = null,
    val takeoverHomeWindowId: String? = null,
    val windowKind: String? = null,
    val soloWindow: Boolean? = null,
    val groupCreatedAt: Long? = null,
    val lastActivityAt: Long? = null,
    val daemonId: Int? = null,
) {
    /**
     * With only a getter and no backing field, id is left out of serialization and always returns
     * paneId.
     */
    val id: String get() = paneId
}
