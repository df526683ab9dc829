/*
 * Serializable record of a pane's awaiting entry; fields missing from decoded input take their
 * defaults, such as kind "natural" and empty options.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
data class SnapshotAwaitingItem(
    val paneId: String,
    val awaitingId: String,
    val question: String? = null,
    val options: List<SnapshotOption> = emptyList(),
    val style: String? = null,
    val kind: String = "natural",
    val daemonId: Int? = null,
)
