/*
 * Room entity for the entries table, with one row per conversation entry keyed by entry id. The id
 * and createdAt column names differ from their property names.
 */
package com.selderel.termio.store

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "entries")
data class MessageRow(
    @PrimaryKey @ColumnInfo(name = "id") val entryUuid: String,
    val paneId: String,
    val role: String,
    val text: String?,
    val imagePathsJson: String?,
    val snapshot: String?,
    @ColumnInfo(name = "createdAt") val createdAtMs: Long,
    val endedAtMs: Long?,
    val splitIndex: Int = 0,
)
