/*
 * Room DAO for the outbox table: suspend queries that read rows oldest-first or by entryUuid,
 * delete them, and update state and attempt bookkeeping in place.
 */
package com.selderel.termio.store

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

/**
 * Data access for [OutboxRow] entries.
 */
@Dao
interface OutboxDao {

    /**
     * Ascending createdAtMs returns the oldest rows first.
     */
    @Query("SELECT * FROM outbox ORDER BY createdAtMs ASC")
    suspend fun all(): List<OutboxRow>

    /**
     * Null when no row has this entryUuid.
     */
    @Query("SELECT * FROM outbox WHERE entryUuid = :uuid")
    suspend fun byUuid(uuid: String): OutboxRow?

    @Query("SELECT COUNT(*) FROM outbox")
    suspend fun count(): Int

    @Query("DELETE FROM outbox WHERE entryUuid = :uuid")
    suspend fun delete(uuid: String)

    @Query("DELETE FROM outbox")
    suspend fun deleteAll()

    /** Rows belonging to [paneId] on the given [daemonId]. */
    @Query("SELECT * FROM outbox WHERE paneId = :paneId AND daemonId IS :daemonId ORDER BY createdAtMs ASC")
    suspend fun forPane(paneId: String, daemonId: Int?): List<OutboxRow>

    /** Moves every row in state [from] to state [to]. */
    @Query("UPDATE outbox SET state = :to WHERE state = :from")
    suspend fun migrateState(from: String, to: String)

    /**
     * Strict comparison: a row created exactly at cutoffMs is left out.
     */
    @Query("SELECT * FROM outbox WHERE createdAtMs < :cutoffMs")
    suspend fun olderThan(cutoffMs: Long): List<OutboxRow>

    /**
     * Adds one to attempts and overwrites lastError, so a null error clears an earlier message.
     */
    @Query(
        "UPDATE outbox SET state = :state, attempts = attempts + 1, lastAttemptMs = :nowMs, " +
            "lastError = :error WHERE entryUuid = :uuid",
    )
    suspend fun recordOutcome(uuid: String, state: String, nowMs: Long, error: String?)

    /**
     * Stamps lastAttemptMs but, unlike recordOutcome, leaves attempts and lastError as they are.
     */
    @Query("UPDATE outbox SET state = :state, lastAttemptMs = :nowMs WHERE entryUuid = :uuid")
    suspend fun setState(uuid: String, state: String, nowMs: Long)

    @Upsert
    suspend fun upsert(row: OutboxRow)
}
