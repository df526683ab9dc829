/*
 * Room entity for the meta table, which maps a string key to one Long value.
 */
package com.selderel.termio.store

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "meta")
data class MetaRow(
    @PrimaryKey val key: String,
    val value: Long,
)
