/*
 * Serializable reply listing the current tmux source and its candidates; any field missing from
 * the input falls back to its default.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
data class TmuxSourceListResponse(
    val ok: Boolean = false,
    val current: String = "termio",
    val candidates: List<TmuxSourceCandidate> = emptyList(),
)
