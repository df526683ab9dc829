package com.selderel.termio.store

import com.selderel.termio.model.ConversationEntry

/** In-memory [MessageCache], seeded from [seed].
 *
 * Keeps a clear watermark so `record` of an entry whose persisted ts is at/below it
 * no-ops: without it, a `clearAll` could race a concurrent `record` and silently
 * re-add the just-cleared history. */
class InMemoryMessageCache(
    private val seed: List<ConversationEntry> = emptyList(),
) : MessageCache, AccountScopedStore {
    private val rows = LinkedHashMap<String, ConversationEntry>()
    private var watermark: Long = 0L

    override fun resetForAccountChange() {
        // Also raised to the current time, so anything stamped up to the reset is dropped
        // afterwards. maxOf keeps the watermark from ever moving backward.
        watermark = maxOf(
            watermark,
            rows.values.maxOfOrNull { it.persistedTimestampMs } ?: 0L,
            System.currentTimeMillis(),
        )
        rows.clear()
    }

    init {
        // Seed rows bypass the watermark. A duplicate id keeps the later entry.
        for (entry in seed) rows[entry.id] = entry
    }

    /**
     * cacheKey is ignored and every key shares one pool. takeLast keeps the newest rows in
     * ascending order: timestamps 1,2,3 with limit 2 give [2,3].
     */
    override suspend fun loadRecent(cacheKey: String, limit: Int): List<ConversationEntry> =
        rows.values.sortedBy { it.persistedTimestampMs }.takeLast(limit)

    /**
     * Strictly older than beforeMs, so a row exactly at beforeMs is excluded.
     */
    override suspend fun loadOlder(cacheKey: String, beforeMs: Long, limit: Int): List<ConversationEntry> =
        rows.values
            .filter { it.persistedTimestampMs < beforeMs }
            .sortedBy { it.persistedTimestampMs }
            .takeLast(limit)

    override fun record(entry: ConversationEntry, cacheKey: String) {
        // A timestamp equal to the watermark is dropped too.
        if (entry.persistedTimestampMs <= watermark) return // at/below the clear watermark: drop
        rows[entry.id] = entry
    }

    override suspend fun clearAll() {
        watermark = maxOf(
            watermark,
            rows.values.maxOfOrNull { it.persistedTimestampMs } ?: 0L,
            System.currentTimeMillis(),
        )
        rows.clear() // clears all scopes
    }

    override suspend fun clearedWatermarkMs(): Long = watermark

    /** Every cached row in timestamp order, watermark-independent. */
    override suspend fun exportAll(): List<ConversationEntry> = rows.values.sortedBy { it.persistedTimestampMs }
}
