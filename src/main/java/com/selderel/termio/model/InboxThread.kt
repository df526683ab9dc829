package com.selderel.termio.model

import kotlinx.serialization.Serializable

/** One agent's inbox thread as listed by `GET /api/inbox/threads`. */
@Serializable
data class InboxThread(
    val agentSlug: String,
    val agentDisplay: String,
    val agentColor: String? = null,
    val lastBody: String? = null,
    val lastCreatedAtMs: Double = 0.0,
    val unreadCount: Int = 0,
    val paneId: String? = null,
    val pinned: Boolean = false,
    /** Messages waiting on the user's answer; null when the server does not report it. */
    val waitingCount: Int? = null,
    /** Id of the newest message in the thread, when the server reports it. */
    val lastId: Double? = null,
    /** The server's ended verdict; null falls back to the live pane set. */
    val ended: Boolean? = null,
)
