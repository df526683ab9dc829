/*
 * Room database, schema version 1, holding MessageRow and MetaRow tables, accessed through dao().
 */
package com.selderel.termio.store

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [MessageRow::class, MetaRow::class], version = 1, exportSchema = false)
internal abstract class MessageDatabase : RoomDatabase() {
    abstract fun dao(): MessageDao
}
