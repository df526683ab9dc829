package com.selderel.termio.store

import com.selderel.termio.model.FileIncomingEvent
import com.selderel.termio.model.termioJson
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer

/** Strips directory components from an incoming file name so a crafted name like `../x` — or a Windows
 *  path like `C:\Users\x.pub` — can't resolve outside the inbox dir. `substringAfterLast('/')` alone
 *  does NOT handle backslashes, so both separators are stripped. Public for tests. */
fun safeInboxFilename(filename: String): String {
    // Example: `a/b\..` reduces to `..` and is then mapped to "download". `C:\Users\x.pub` becomes
    // `x.pub`.
    val base = filename.substringAfterLast('/').substringAfterLast('\\')
    // A blank or "." / ".." name is remapped before any File(dir, ...) join.
    return if (base.isBlank() || base == "." || base == "..") "download" else base
}

class FileInboxStore(
    private val source: FileSource,
    private val storageDir: File,
    coordinator: AccountResetCoordinator? = null,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val maxFiles: Int = MAX_LOCAL_FILES,
    private val maxBytes: Long = MAX_LOCAL_BYTES, // 50 MB
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : AccountScopedStore {

    private val _files = MutableStateFlow<List<FileIncomingEvent>>(emptyList())
    val files: StateFlow<List<FileIncomingEvent>> = _files.asStateFlow()

    private val persistenceFile: File = File(storageDir, "file-inbox.json")
    private val filesDir: File = File(storageDir, "files")

    private var scope: CoroutineScope? = null
    private var streamJob: Job? = null

    companion object {
        const val MAX_LOCAL_FILES = 20
        /**
         * 50 * 1024 * 1024 bytes.
         */
        const val MAX_LOCAL_BYTES = 52428800L
        private val SERIALIZER = ListSerializer(FileIncomingEvent.serializer())
    }

    init {
        storageDir.mkdirs()
        _files.value = loadMetadata()
        coordinator?.register(this)
    }

    fun localFile(event: FileIncomingEvent): File? {
        val dir = tokenDir(event.token) ?: return null
        val file = File(dir, safeInboxFilename(event.filename))
        return if (file.exists()) file else null
    }

    // Resolves the token to a directory that must sit directly under filesDir once canonicalized.
    // A token such as "../x" or "a/b" yields null, as does an IOException from canonicalFile.
    private fun tokenDir(token: String): File? = runCatching {
        val base = filesDir.canonicalFile
        val dir = File(base, token).canonicalFile
        if (dir.parentFile == base) dir else null
    }.getOrNull()

    // Only true when the file is both absent locally and expired. An expired file still on disk
    // stays available.
    fun isUnavailable(event: FileIncomingEvent): Boolean =
        localFile(event) == null && event.isExpired(now())

    /** Start collecting file events from the source. Downloads each file immediately. */
    fun start(scope: CoroutineScope) {
        this.scope = scope
        // The scope is replaced even when already started, so later downloads and saves use the
        // newest scope. No second collector is launched.
        if (streamJob?.isActive == true) return
        streamJob = scope.launch {
            try {
                source.stream { reloadAfterStreamOpen() }.collect { event ->
                    append(event)
                }
            } catch (_: Exception) {
                // Stream errors end the collection silently
            }
        }
    }

    /** Stop collecting without clearing state. */
    fun stop() {
        streamJob?.cancel()
        streamJob = null
    }

    override fun resetForAccountChange() {
        // Under the lock that the launched writes take, so none of them lands after the delete.
        synchronized(persistenceFile) {
            _files.value = emptyList()
            persistenceFile.delete()
            filesDir.deleteRecursively()
        }
        stop()
    }

    fun append(event: FileIncomingEvent) {
        val existing = _files.value
        // Tokens are unique. A repeated event, such as one seen in both the backfill and the live
        // stream, is ignored.
        if (existing.any { it.token == event.token }) return
        _files.value = (existing + event).sortedBy { it.uploadedAtMs }
        saveMetadata()
        autoDownload(event)
    }

    private suspend fun reloadAfterStreamOpen() {
        val notifications = try {
            source.fetchNotifications()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return
        }
        for (event in notifications
            .asSequence()
            .filter { it.kind == "file" }
            .mapNotNull { notification ->
                notification.payload?.let {
                    FileIncomingEvent(
                        token = it.token,
                        filename = it.filename,
                        mimeType = it.mimeType,
                        size = it.size,
                        uploadedAtMs = notification.createdAtMs,
                    )
                }
            }) {
            append(event)
        }
    }

    /** Retries the download of a file that is missing locally and not yet expired. */
    fun retryDownload(event: FileIncomingEvent) {
        if (localFile(event) != null || isUnavailable(event)) return
        autoDownload(event)
    }

    /** Download a file now. Returns the local file, or null if it can't be obtained. */
    suspend fun downloadNow(event: FileIncomingEvent): File? {
        localFile(event)?.let { return it }
        if (isUnavailable(event)) return null
        val dir = tokenDir(event.token) ?: return null
        return runCatching {
            val bytes = source.download(event.token)
            withContext(ioDispatcher) {
                dir.mkdirs()
                val dest = File(dir, safeInboxFilename(event.filename))
                dest.writeBytes(bytes)
                evictIfNeeded()
                dest
            }
        }.getOrNull()
    }

    private fun autoDownload(event: FileIncomingEvent) {
        // Skip if already downloaded
        val dir = tokenDir(event.token) ?: return
        val dest = File(dir, safeInboxFilename(event.filename))
        if (dest.exists()) return

        // Without a scope, that is before start, nothing is downloaded.
        val s = scope ?: return
        s.launch {
            val bytes = try {
                source.download(event.token)
            } catch (_: Exception) {
                return@launch
            }
            try {
                withContext(ioDispatcher) {
                    // An event that an account reset has dropped since the launch writes nothing.
                    synchronized(persistenceFile) {
                        if (_files.value.none { it.token == event.token }) return@withContext
                        dir.mkdirs()
                        dest.writeBytes(bytes)
                    }
                }
                evictIfNeeded()
            } catch (_: Exception) {
                // Storage failures are ignored
            }
        }
    }

    fun evictIfNeeded() {
        val entries = _files.value
            .mapNotNull { event -> localFile(event)?.let { event to it } }
            .toMutableList()
        var totalSize = entries.sumOf { it.second.length() }
        var remaining = entries.size

        // Entries follow the list order, which append keeps ascending by uploadedAtMs, so the
        // oldest local files go first. With maxFiles 20 and 22 local files, the two oldest token
        // directories are removed. Events with no local file are not counted.
        while (entries.isNotEmpty() && (remaining > maxFiles || totalSize > maxBytes)) {
            val (_, file) = entries.removeAt(0)
            val size = file.length()
            // Removes the whole token directory, not only the file.
            file.parentFile?.deleteRecursively()
            totalSize -= size
            remaining--
        }
    }

    private fun saveMetadata() {
        // Captured before launching, so the write holds the list as of this call. Writes take turns,
        // and one whose list is no longer current (a newer append or a reset replaced it) writes
        // nothing, so an earlier write that finishes late can't overwrite a newer one.
        val snapshot = _files.value
        val s = scope
        if (s != null) {
            s.launch(ioDispatcher) {
                synchronized(persistenceFile) {
                    if (_files.value == snapshot) runCatching { persistenceFile.writeText(termioJson.encodeToString(SERIALIZER, snapshot)) }
                }
            }
        } else {
            runCatching { persistenceFile.writeText(termioJson.encodeToString(SERIALIZER, snapshot)) }
        }
    }

    private fun loadMetadata(): List<FileIncomingEvent> {
        if (!persistenceFile.exists()) return emptyList()
        // A corrupt or unreadable file starts the inbox empty.
        return runCatching {
            termioJson.decodeFromString(SERIALIZER, persistenceFile.readText())
        }.getOrDefault(emptyList())
    }
}
