/*
 * Serializable selectable option whose value can fall back to its position.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
data class AwaitingOption(
    val index: Int,
    val label: String,
    val value: String? = null,
    val isDefault: Boolean? = null,
) {
    /**
     * A null value yields the index as text, so index 3 gives "3".
     */
    val effectiveValue: String get() = value ?: index.toString()
}
