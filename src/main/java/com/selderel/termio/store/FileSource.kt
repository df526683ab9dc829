package com.selderel.termio.store

import com.selderel.termio.model.FileIncomingEvent
import com.selderel.termio.model.PlatformNotification
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/** Source of incoming files: an event [stream] plus [download] by token. */
interface FileSource {
    /** Platform notifications; the default body returns none. */
    suspend fun fetchNotifications(): List<PlatformNotification> = emptyList()

    fun stream(): Flow<FileIncomingEvent>
    suspend fun download(token: String): ByteArray

    /** Runs [onOpen] before emitting the events of [stream]. */
    fun stream(onOpen: suspend () -> Unit): Flow<FileIncomingEvent> = flow {
        // onOpen completes before stream() is called. Because flow {} is cold, it runs again on
        // every collection.
        onOpen()
        emitAll(stream())
    }
}
