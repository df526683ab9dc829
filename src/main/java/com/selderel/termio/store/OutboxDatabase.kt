package com.selderel.termio.store

import androidx.room.RoomDatabase

/**
 * Abstract because Room builds the concrete database and implements [dao].
 */
abstract class OutboxDatabase : RoomDatabase() {
    abstract fun dao(): OutboxDao
}
