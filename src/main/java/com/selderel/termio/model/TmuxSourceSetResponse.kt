/*
 * Serializable reply to setting a tmux source; missing fields default, so applied reads "live" and
 * fellBack false.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
data class TmuxSourceSetResponse(
    val ok: Boolean = false,
    val current: String = "",
    val applied: String = "live",
    val fellBack: Boolean = false,
)
