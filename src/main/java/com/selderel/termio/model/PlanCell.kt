package com.selderel.termio.model

import kotlinx.serialization.Serializable

/** One cell of a plan. */
@Serializable
data class PlanCell(
    val kind: String,
    val value: Int? = null,
    val text: String,
) {
    /** False only when the cell is not_included. */
    val isAvailable: Boolean get() = kind != "not_included"
}
