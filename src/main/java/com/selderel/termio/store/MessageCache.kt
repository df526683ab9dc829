package com.selderel.termio.store

import com.selderel.termio.model.ConversationEntry

/**
 * Store-layer boundary between the conversation store and the message cache backend.
 */
interface MessageCache {
    /** Schedule [entry] to be persisted under [cacheKey]. */
    fun record(
        entry: ConversationEntry,
        cacheKey: String,
    )

    /** Newest [limit] entries newest-first. */
    suspend fun loadRecent(
        cacheKey: String,
        limit: Int,
    ): List<ConversationEntry>

    /** Older cached page strictly before [beforeMs], newest-first. */
    suspend fun loadOlder(
        cacheKey: String,
        beforeMs: Long,
        limit: Int,
    ): List<ConversationEntry>

    /** Cleared-through watermark in ms, or null when none is known. */
    suspend fun clearedWatermarkMs(): Long?

    /** Every cached entry. */
    suspend fun exportAll(): List<ConversationEntry>

    /** Clear the whole cache. */
    suspend fun clearAll()
}
