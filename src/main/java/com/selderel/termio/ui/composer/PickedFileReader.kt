/*
 * Turns a picked content URI into an in-memory attachment. Name, bytes and type are all read from
 * the content resolver on the IO dispatcher. Telemetry and the callbacks run afterward, back in
 * the calling context.
 */
package com.selderel.termio.ui.composer

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import com.selderel.termio.store.PendingFileAttachment
import com.selderel.termio.telemetry.FileSendTelemetry
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the picked document off the main thread and hands it on as an attachment;
 * any failure is logged, reported to telemetry and signalled through [onFilePickerFailure].
 */
internal suspend fun Context.readPickedFile(
    uri: Uri,
    onFileAttachmentChange: (PendingFileAttachment?) -> Unit,
    onFilePickerFailure: () -> Unit,
) {
    try {
        val attachment = withContext(Dispatchers.IO) {
            // The name comes from DISPLAY_NAME when that column exists and the cursor has a row;
            // otherwise it is the URI's last path segment, and failing both, the literal
            // "attachment".
            val displayName = contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIndex >= 0 && cursor.moveToFirst()) cursor.getString(nameIndex) else null
            } ?: uri.lastPathSegment ?: "attachment"
            // The whole stream is read into memory. A null stream is thrown as an IOException, so
            // it takes the same failure path as a read error.
            val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw IOException("Content resolver returned no stream")
            val mimeType = contentResolver.getType(uri) ?: "application/octet-stream"
            PendingFileAttachment(
                bytes = bytes,
                filename = displayName,
                mimeType = mimeType,
            )
        }
        // The byte count is recorded only after the read has finished.
        FileSendTelemetry.readSucceeded(attachment.bytes.size)
        onFileAttachmentChange(attachment)
    } catch (err: Exception) {
        // Exceptions from the query, the read, or the success steps all land here.
        Log.w("TermioFilePicker", "Unable to read selected file", err)
        FileSendTelemetry.readFailed(err)
        onFilePickerFailure()
    }
}
