package com.selderel.termio.model

import kotlinx.serialization.Serializable

/**
 * Response summary from a workspace-window resize action.
 */
@Serializable
data class WindowResizeResult(
    val ok: Boolean,
    val cols: Int? = null,
    val rows: Int? = null,
    val mode: String? = null,
)
