package com.selderel.termio.ui.image

import android.content.Context
import android.net.Uri
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Accepts raw picker/camera image Uris and turns each into compressed image
 * bytes. Off-main-thread ingest lives here. Failures are logged so a broken
 * pick is diagnosable from logcat.
 */
internal object ImageIngest {

    /**
     * SupervisorJob keeps one failed ingest from cancelling the shared scope for later ones, and
     * Main.immediate makes deliver run on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Reads and compresses every attachable [uris] entry off the main thread,
     * then delivers the bytes (in selection order, failures skipped) via
     * [deliver] **on the main thread**, if any were read. Camera temp files
     * are consumed by the read and hence deleted, on the IO thread, whether
     * the read succeeded or not.
     */
    fun ingest(context: Context, uris: List<Uri>, deliver: (List<ByteArray>) -> Unit) {
        // Only the application context is held, so an Activity is not kept alive while the IO read
        // runs.
        val appContext = context.applicationContext
        scope.launch {
            val bytes = withContext(Dispatchers.IO) {
                // mapNotNull keeps selection order and drops unreadable Uris, so three picks with
                // one failure deliver two arrays.
                uris.mapNotNull { read(appContext, it) }
            }
            Log.i(TAG, "ingest: selected=${uris.size} attached=${bytes.size}")
            // When every read fails, deliver is never called; only the log line records the
            // attempt.
            if (bytes.isNotEmpty()) deliver(bytes)
        }
    }

    /**
     * Compresses the image behind [uri]. A single bad Uri must not break the
     * batch, so every exception on the read path is swallowed and surfaces as
     * a null result. Callers skip null entries.
     */
    private fun read(context: Context, uri: Uri): ByteArray? {
        val out = try {
            val resolver = context.contentResolver
            readCompressedImage(resolver, uri)
        } catch (e: Exception) {
            // Surface only the exception class: a raw message can echo the
            // (PII-bearing) Uri path.
            Log.w(TAG, "ingest: read failed (${e.javaClass.simpleName})")
            null
        }
        if (out == null) {
            Log.w(TAG, "ingest: image unreadable or empty")
        } else {
            Log.i(TAG, "ingest: compressed to ${out.size} bytes")
        }
        // Camera temp files are single-use: they back exactly one capture, so
        // once we've read the bytes the file is garbage. Consume it on success
        // AND on failure. Other Uris have no backing file, so this is a no-op
        // for them.
        cameraCaptureFileFor(context, uri)?.delete()
        return out
    }

    const val TAG = "TermioImageAttach"
}
