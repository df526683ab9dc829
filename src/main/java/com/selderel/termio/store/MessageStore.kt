package com.selderel.termio.store

import android.content.Context
import androidx.room.Room
import com.selderel.termio.model.ConversationEntry
import com.selderel.termio.model.FrozenEntry
import com.selderel.termio.model.UserEntry
import com.selderel.termio.model.termioJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Creation time for user entries, send time for frozen ones; new subtypes need a branch here.
 */
val ConversationEntry.persistedTimestampMs: Long
    get() = when (this) {
        is ConversationEntry.User -> entry.createdAtMs
        is ConversationEntry.Frozen -> entry.sentAtMs
    }

/**
 * Room-backed conversation history store.
 *
 * Reset/watermark semantics: each [clearAll] (also run by [resetForAccountChange]) writes
 * `clearedWatermarkMs = max(existing watermark meta, max(messages.createdAtMs), now)`. The write
 * queue skips rows with `createdAtMs <= max(clearedWatermarkMs, resetGuardMs)`, and
 * `loadRecent/loadOlder/exportAll` drop entries at or before the account-change guard, so old
 * messages don't bounce back after deletion.
 */
class MessageStore internal constructor(
    private val dao: MessageDao,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    /** Retention window in ms; only used by [runMaintenance]. */
    private val maxAgeMs: Long = 30L * 24 * 60 * 60 * 1000L,  // 30 days
) : MessageCache, AccountScopedStore {

    /**
     * Time of the last [resetForAccountChange], or 0 if none.
     *
     * Entries whose timestamp is at or before this mark are filtered from loads and exports,
     * and [record] refuses to persist rows at or before it.
     */
    @Volatile
    private var resetGuardMs: Long = 0L

    // ── Write queue ─────────────────────────────────────────────────────────────

    override fun record(entry: ConversationEntry, cacheKey: String) {
        // The row is built on the caller's thread, so it reflects the entry's fields at call time
        // rather than when the coroutine runs.
        val row = rowFrom(entry, cacheKey)
        scope.launch {
            // Rows at or before the cleared watermark or the reset guard are never written back.
            if (row.createdAtMs <= maxOf(readWatermark(), resetGuardMs)) return@launch
            dao.upsert(row)
        }
    }

    override suspend fun loadRecent(cacheKey: String, limit: Int): List<ConversationEntry> {
        // recentDesc returns newest-first; reverse to chronological order.
        val rows = dao.recentDesc(cacheKey, limit).reversed()
        // Filtering after the reverse keeps chronological order, so a page can come back shorter
        // than limit.
        return rows.mapNotNull { entryFrom(it) }.filterNot { it.isResetCleared() }
    }

    override suspend fun loadOlder(cacheKey: String, beforeMs: Long, limit: Int): List<ConversationEntry> {
        val rows = dao.olderDesc(cacheKey, beforeMs, limit).reversed()
        return rows.mapNotNull { entryFrom(it) }.filterNot { it.isResetCleared() }
    }

    override suspend fun exportAll(): List<ConversationEntry> =
        dao.all().mapNotNull { entryFrom(it) }.filterNot { it.isResetCleared() }

    override suspend fun clearAll() {
        val latestStored = dao.maxCreatedAtMs() ?: 0L
        val now = System.currentTimeMillis()
        // The watermark covers every stored row and the current time, and never goes below the
        // existing watermark meta, so back-to-back clears keep climbing.
        val watermark = maxOf(readWatermark(), latestStored, now)
        dao.deleteAll()
        dao.putMeta(MetaRow(CLEARED_WATERMARK_KEY, watermark))
    }

    override suspend fun clearedWatermarkMs(): Long {
        // Include resetGuard so a post-reset timestamp still refuses stale writes even if the
        // background clearAll has not written the watermark yet.
        return maxOf(readWatermark(), resetGuardMs)
    }

    override fun resetForAccountChange() {
        // The fence takes effect immediately; the actual deleteAll + watermark write happen
        // asynchronously on the store's scope, so the caller never blocks.
        resetGuardMs = System.currentTimeMillis()
        scope.launch { clearAll() }
    }

    /** True if this entry's timestamp is `<= resetGuardMs`; such entries are filtered out of loads and exports. */
    private fun ConversationEntry.isResetCleared(): Boolean =
        resetGuardMs > 0 && persistedTimestampMs <= resetGuardMs

    /** Maintenance pass: delete messages older than [maxAgeMs]. */
    suspend fun runMaintenance() {
        // With the default 30 days, the cutoff is now minus 2,592,000,000 ms.
        dao.deleteOlderThan(System.currentTimeMillis() - maxAgeMs)
    }

    private suspend fun readWatermark(): Long = dao.getMeta(CLEARED_WATERMARK_KEY) ?: 0L

    // ── Row converters ─────────────────────────────────────────────────────────

    private fun rowFrom(entry: ConversationEntry, cacheKey: String): MessageRow = when (entry) {
        is ConversationEntry.User -> {
            val e = entry.entry
            MessageRow(
                entryUuid = e.id,
                paneId = cacheKey,
                role = "user",
                text = e.text,
                imagePathsJson = e.imagePaths?.takeIf { it.isNotEmpty() }
                    ?.let { termioJson.encodeToString(ListSerializer(String.serializer()), it) },
                snapshot = null,
                createdAtMs = e.createdAtMs,
                endedAtMs = null,
            )
        }
        is ConversationEntry.Frozen -> {
            val e = entry.entry
            MessageRow(
                entryUuid = e.id,
                paneId = cacheKey,
                role = "assistant",
                text = null,
                imagePathsJson = null,
                snapshot = e.rawSnapshot,
                // createdAtMs is the send time; endedAtMs is sentAtMs + frozenElapsedSec*1000.
                createdAtMs = e.sentAtMs,
                endedAtMs = e.sentAtMs + (e.frozenElapsedSec * 1000).toLong(),
            )
        }
    }

    /**
     * An unknown role maps to null, and the loaders drop such rows through mapNotNull.
     */
    private fun entryFrom(row: MessageRow): ConversationEntry? = when (row.role) {
        "user" -> ConversationEntry.User(
            UserEntry(
                id = row.entryUuid,
                paneId = row.paneId,
                text = row.text ?: "",
                imagePaths = row.imagePathsJson?.let {
                    // Malformed JSON yields null image paths instead of failing the whole load.
                    runCatching { termioJson.decodeFromString(ListSerializer(String.serializer()), it) }.getOrNull()
                },
                createdAtMs = row.createdAtMs,
            )
        )
        "assistant" -> ConversationEntry.Frozen(
            FrozenEntry(
                id = row.entryUuid,
                sentAtMs = row.createdAtMs,
                frozenElapsedSec = row.endedAtMs?.let { maxOf(0L, it - row.createdAtMs) / 1000.0 } ?: 0.0,
                rawSnapshot = row.snapshot ?: "",
            )
        )
        else -> null
    }

    companion object {
        /** Key in the meta table storing the clearAll watermark. */
        private const val CLEARED_WATERMARK_KEY = "cleared_watermark_ms"

        /**
         * Convenience factory: builds a MessageStore backed by a Room database named messages.db.
         *
         * Uses applicationContext, so no Activity reference is kept.
         */
        fun create(context: Context): MessageStore {
            val ctx = context.applicationContext
            val db = Room.databaseBuilder(ctx, MessageDatabase::class.java, "messages.db")
                .fallbackToDestructiveMigration()
                .build()
            return MessageStore(db.dao())
        }
    }
}
