package com.selderel.termio.store

/**
 * Data access for [OutboxRow] entries.
 */
interface OutboxDao {

    suspend fun all(): List<OutboxRow>

    suspend fun byUuid(uuid: String): OutboxRow?

    suspend fun count(): Int

    suspend fun delete(uuid: String)

    suspend fun deleteAll()

    /** Rows belonging to [paneId] on the given [daemonId]. */
    suspend fun forPane(paneId: String, daemonId: Int?): List<OutboxRow>

    /** Moves every row in state [from] to state [to]. */
    suspend fun migrateState(from: String, to: String)

    suspend fun olderThan(cutoffMs: Long): List<OutboxRow>

    suspend fun recordOutcome(uuid: String, state: String, nowMs: Long, error: String?)

    suspend fun setState(uuid: String, state: String, nowMs: Long)

    suspend fun upsert(row: OutboxRow)
}
