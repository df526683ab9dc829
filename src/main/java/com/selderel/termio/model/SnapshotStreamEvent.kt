/*
 * Holds one serializable snapshot stream event; every field has a default, so keys missing from
 * decoded input become empty or null.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
data class SnapshotStreamEvent(
    val content: String = "",
    val ts: Long? = null,
    val seq: Int? = null,
    val reset: Boolean? = null,
    val cols: Int? = null
)
