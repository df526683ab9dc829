/*
 * Room queries over two tables: entries, read per pane newest-first in pages or exported whole
 * oldest-first, and meta, which holds long values by key. Upsert inserts a row or updates the one
 * with the same primary key.
 */
package com.selderel.termio.store

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert

@Dao
internal interface MessageDao {
    @Upsert suspend fun upsert(row: MessageRow)

    /** Newest first: createdAt, then splitIndex, then id. */
    @Query(
        "SELECT * FROM entries WHERE paneId = :paneId " +
            "ORDER BY createdAt DESC, splitIndex DESC, id DESC LIMIT :limit",
    )
    suspend fun recentDesc(
        paneId: String,
        limit: Int,
    ): List<MessageRow>

    @Query(
        "SELECT * FROM entries WHERE paneId = :paneId AND createdAt < :beforeMs " +
            "ORDER BY createdAt DESC, splitIndex DESC, id DESC LIMIT :limit",
    )
    /**
     * Pass the oldest createdAt already loaded; rows at exactly that time are left out.
     */
    suspend fun olderDesc(
        paneId: String,
        beforeMs: Long,
        limit: Int,
    ): List<MessageRow>

    /**
     * Spans all panes; null when entries is empty.
     */
    @Query("SELECT MAX(createdAt) FROM entries")
    suspend fun maxCreatedAtMs(): Long?

    @Query("SELECT * FROM entries ORDER BY createdAt ASC, id ASC")
    suspend fun all(): List<MessageRow>

    @Query("SELECT value FROM meta WHERE key = :key")
    suspend fun getMeta(key: String): Long?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putMeta(row: MetaRow)

    /** Purge rows older than cutoffMs (createdAt < cutoff deleted). */
    @Query("DELETE FROM entries WHERE createdAt < :cutoffMs")
    suspend fun deleteOlderThan(cutoffMs: Long)

    /**
     * Clears entries only; meta rows stay.
     */
    @Query("DELETE FROM entries") suspend fun deleteAll()
}
