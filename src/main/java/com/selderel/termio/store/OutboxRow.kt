/*
 * Room entity for the outbox table: one row per entry, keyed by its UUID, with its state, attempt
 * count and last error.
 */
package com.selderel.termio.store

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "outbox")
data class OutboxRow(
    @PrimaryKey val entryUuid: String,
    val paneId: String,
    val daemonId: Int?,
    val text: String,
    val imagePaths: String?,
    val createdAtMs: Long,
    val state: String,
    val attempts: Int,
    val lastAttemptMs: Long,
    val lastError: String?,
) {
    /**
     * Image paths are stored newline-joined; blank segments are dropped and null yields an empty
     * list, so "a\n\nb" gives [a, b].
     */
    fun imagePathList(): List<String> =
        imagePaths?.split('\n')?.filter { it.isNotEmpty() }.orEmpty()
}
