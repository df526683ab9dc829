package com.selderel.termio.model

/**
 * Result of loading the routing tag pool. `isFallback` is true when the embedded built-in set was
 * used instead of a loaded pool.
 */
data class TagPoolLoad(
    val entries: List<TagPoolEntry>,
    val isFallback: Boolean,
)
