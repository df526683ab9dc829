/*
 * Persists outgoing entries as Room rows plus image files under imageDir, so they outlive the
 * process. enqueue writes the images first and stores their absolute paths newline-joined in a
 * pending row. markInflight, markFailed and markUnknown change the state and stamp the time from
 * now(), while confirm and discard remove the row and its files. openAndNormalize demotes leftover
 * inflight rows and prunes old ones, and resetForAccountChange wipes rows and files in the
 * background.
 */
package com.selderel.termio.store

import android.content.Context
import androidx.room.Room
import java.io.File
import kotlinx.coroutines.runBlocking

class RoomOutbox(
    internal val dao: OutboxDao,
    private val imageDir: File,
    private val now: () -> Long = { System.currentTimeMillis() },
) : Outbox, AccountScopedStore {

    // Open-time normalization: rows still `inflight` from an earlier run are demoted to
    // `unknown`, then rows older than the retention window are dropped.
    suspend fun openAndNormalize() {
        dao.migrateState("inflight", "unknown")
        // Housekeeping: drop anything older than RETENTION.
        val cutoff = now() - RETENTION_MS
        // With now() at 3,000,000,000 the cutoff is 408,000,000, since RETENTION_MS is
        // 2,592,000,000; each pruned row also loses its image files.
        dao.olderThan(cutoff).forEach { deleteRowAndFiles(it) }
    }

    override suspend fun enqueue(
        entryUuid: String,
        paneId: String,
        daemonId: Int?,
        text: String,
        images: List<ByteArray>,
        createdAtMs: Long,
    ) {
        // Images are staged before the upsert so the row never lists paths that were not written;
        // with no images the path column is null.
        val paths = if (images.isEmpty()) null else stageImages(entryUuid, images).joinToString("\n")
        dao.upsert(
            OutboxRow(
                entryUuid,
                paneId,
                daemonId,
                text,
                paths,
                createdAtMs,
                "pending",
                0,
                0L,
                null,
            )
        )
    }

    override suspend fun markInflight(entryUuid: String) {
        dao.setState(entryUuid, "inflight", now())
    }

    override suspend fun confirm(entryUuid: String) {
        // An unknown uuid is a no-op; discard behaves the same way.
        dao.byUuid(entryUuid)?.let { deleteRowAndFiles(it) }
    }

    override suspend fun markFailed(entryUuid: String, error: String) {
        dao.recordOutcome(entryUuid, "failed", now(), error)
    }

    override suspend fun markUnknown(entryUuid: String, error: String) {
        dao.recordOutcome(entryUuid, "unknown", now(), error)
    }

    override suspend fun all(): List<OutboxRow> = dao.all()

    override suspend fun forPane(paneId: String, daemonId: Int?): List<OutboxRow> =
        dao.forPane(paneId, daemonId)

    override suspend fun byUuid(entryUuid: String): OutboxRow? = dao.byUuid(entryUuid)

    override suspend fun loadImages(row: OutboxRow): List<ByteArray> =
        row.imagePathList().mapNotNull { runCatching { File(it).readBytes() }.getOrNull() }

    override suspend fun discard(entryUuid: String) {
        dao.byUuid(entryUuid)?.let { deleteRowAndFiles(it) }
    }

    override fun resetForAccountChange() {
        // Clear all rows and staged image files on a worker thread; the caller does not wait.
        Thread {
            // runBlocking is needed because the Thread body is not a coroutine and deleteAll
            // suspends.
            runBlocking { dao.deleteAll() }
            // This clears every file in the directory, not only the paths rows reference; a
            // missing directory yields null and is skipped.
            imageDir.listFiles()?.forEach { it.delete() }
        }.start()
    }

    /** Delete the row, then its image files; tolerate a missing/already-deleted file. */
    private suspend fun deleteRowAndFiles(row: OutboxRow) {
        dao.delete(row.entryUuid)
        row.imagePathList().forEach { path -> runCatching { File(path).delete() } }
    }

    private fun stageImages(entryUuid: String, images: List<ByteArray>): List<String> {
        imageDir.mkdirs()
        // Entry "abc" with two images produces abc-0.jpg and abc-1.jpg, so enqueueing the same
        // uuid again overwrites those files.
        return images.mapIndexed { i, bytes ->
            File(imageDir, "$entryUuid-$i.jpg").apply { writeBytes(bytes) }.absolutePath
        }
    }

    companion object {
        /** Housekeeping retention: rows older than this are dropped at open. */
        const val RETENTION_MS: Long = 30L * 24 * 60 * 60 * 1000  // 30 days

        fun create(context: Context, coordinator: AccountResetCoordinator? = null): RoomOutbox {
            val app = context.applicationContext
            val db = Room.databaseBuilder(app, OutboxDatabase::class.java, "outbox.db").build()
            // The database uses the application context, and images live in
            // filesDir/outbox-images; without a coordinator nothing here triggers
            // resetForAccountChange.
            return RoomOutbox(db.dao(), File(context.filesDir, "outbox-images")).also { outbox ->
                coordinator?.register(outbox)
            }
        }
    }
}
