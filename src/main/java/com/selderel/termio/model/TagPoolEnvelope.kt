package com.selderel.termio.model

import kotlinx.serialization.Serializable

/**
 * Serializable tag pool response; [toLoad] turns it into a non-fallback [TagPoolLoad].
 */
@Serializable
data class TagPoolEnvelope(
    val tags: List<TagPoolEntry> = emptyList(),
    val poolVersion: Int = 0,
) {
    /**
     * poolVersion is dropped here; the load keeps only the tags.
     */
    fun toLoad(): TagPoolLoad =
        TagPoolLoad(entries = tags, isFallback = false)
}
