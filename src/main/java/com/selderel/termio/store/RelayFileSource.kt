package com.selderel.termio.store

import com.selderel.termio.model.FileIncomingEvent
import com.selderel.termio.model.PlatformNotification
import com.selderel.termio.network.RelayClient
import kotlinx.coroutines.flow.Flow

/** Relay-backed implementation of [FileSource]. */
class RelayFileSource(private val relay: RelayClient) : FileSource {
    override fun stream(): Flow<FileIncomingEvent> = relay.fileInboxStream()

    // Overload that hands the relay a callback to run when the stream opens.
    override fun stream(onOpen: suspend () -> Unit): Flow<FileIncomingEvent> =
        relay.fileInboxStream(onOpen)

    /**
     * Same relay call as RelayNotificationsSource.fetch, so both see one list.
     */
    override suspend fun fetchNotifications(): List<PlatformNotification> =
        relay.fetchNotifications()

    /**
     * Keeps only the data bytes of the relay's download result and drops its other fields.
     */
    override suspend fun download(token: String): ByteArray =
        relay.downloadFile(token).data
}
