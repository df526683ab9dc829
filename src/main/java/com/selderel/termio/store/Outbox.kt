package com.selderel.termio.store

/**
 * Queue of unsent outbound terminal entries (text + images).
 */
interface Outbox {
    /** Enqueue a new entry; [createdAtMs] defaults to the current time. */
    suspend fun enqueue(
        entryUuid: String,
        paneId: String,
        daemonId: Int?,
        text: String,
        images: List<ByteArray>,
        createdAtMs: Long = System.currentTimeMillis(),
    )

    /** Mark the entry as in flight. */
    suspend fun markInflight(entryUuid: String)

    /** Mark the entry as failed with an [error] tag. */
    suspend fun markFailed(entryUuid: String, error: String)

    /** Mark the entry's delivery as unknown with an [error] tag. */
    suspend fun markUnknown(entryUuid: String, error: String)

    /** Confirm the entry as sent. */
    suspend fun confirm(entryUuid: String)

    /** Discard the entry. */
    suspend fun discard(entryUuid: String)

    /** Entries for [paneId] on [daemonId]. */
    suspend fun forPane(paneId: String, daemonId: Int?): List<OutboxRow>

    /** All entries. */
    suspend fun all(): List<OutboxRow>

    /** A single entry by uuid, or null. */
    suspend fun byUuid(entryUuid: String): OutboxRow?

    /** Load the image bytes for [row]. */
    suspend fun loadImages(row: OutboxRow): List<ByteArray>
}
