/*
 * Serializable row of key, scope, label and string-keyed cells; omitted cells decode as an empty
 * map.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
data class PlanRow(
    val key: String,
    val scope: String,
    val label: String,
    val cells: Map<String, PlanCell> = emptyMap()
)
