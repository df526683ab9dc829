/*
 * Room database with OutboxRow as its only entity, accessed through dao().
 */
package com.selderel.termio.store

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [OutboxRow::class], version = 1, exportSchema = false)
abstract class OutboxDatabase : RoomDatabase() {
    abstract fun dao(): OutboxDao
}
