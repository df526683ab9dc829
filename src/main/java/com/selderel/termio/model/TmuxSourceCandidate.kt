/*
 * Serializable source option holding a value, a display label and a session count that defaults to
 * zero.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
data class TmuxSourceCandidate(
    val value: String,
    val label: String,
    val sessionCount: Int = 0
) {
    /**
     * Exact, case-sensitive match on value, computed on each access and not serialized because it
     * has no backing field.
     */
    val isOwnDefault: Boolean
        get() = value == "default"
}
