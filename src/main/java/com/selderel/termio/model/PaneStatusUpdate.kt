package com.selderel.termio.model

import kotlinx.serialization.Serializable

/** A single pane's status update, decoded by [PaneStatusUpdateSerializer]. */
@Serializable(with = PaneStatusUpdateSerializer::class)
data class PaneStatusUpdate(
    val type: String,
    val paneId: String,
    val status: PaneStatus,
    val resolvedId: String? = null,
    val resolvedAgentAskIds: List<String>? = null,
    val activeAgentAskIds: List<String>? = null,
    val activeNativeAskIds: List<String>? = null,
    val daemonId: Int? = null,
)
