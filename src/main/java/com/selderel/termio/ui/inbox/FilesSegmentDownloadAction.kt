package com.selderel.termio.ui.inbox

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selderel.termio.model.FileNotificationPayload
import com.selderel.termio.model.PlatformNotification
import com.selderel.termio.store.safeInboxFilename
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Opens a file notification: marks it as last-opened-file and as read
 * (only if unread), downloads the file bytes, saves them to
 * inbox-files/notif/, then dispatches to the lightbox (image),
 * [onOpenHtml] (html), or [openFileWithIntent] (everything else).
 */
internal class FilesSegmentDownloadAction(
  private val downloadFile: (suspend (String) -> ByteArray?)?,
  private val onMarkLastOpenedFile: (String) -> Unit,
  private val notification: PlatformNotification,
  private val onMarkRead: (String) -> Unit,
  private val scope: CoroutineScope,
  private val opening: MutableState<Boolean>,
  private val openError: MutableState<String?>,
  private val context: Context,
  private val payload: FileNotificationPayload,
  private val onOpenHtml: (File, String, String, String) -> Unit,
  private val lightboxBytes: MutableState<ByteArray?>
) : Function0<Unit> {
  override fun invoke() = startDownload()

  private fun startDownload() {
    // Repeat taps are dropped while a download is pending.
    if (opening.value) return
    // Without a downloader, nothing is marked and no state changes.
    val download = downloadFile ?: return
    opening.value = true
    openError.value = null
    // The file is marked before downloading, so a failed download still counts as opened and read.
    onMarkLastOpenedFile(notification.id)
    if (!notification.read) onMarkRead(notification.id)
    scope.launch {
      // Any thrown error, cancellation included, becomes null and shows the expiry message.
      val bytes = runCatching { download(payload.token) }.getOrNull()
      // The flag is cleared before the null check, so either outcome allows another tap.
      opening.value = false
      if (bytes == null) {
        openError.value = "Couldn't download — the file may have expired."
        return@launch
      }
      val dir = File(context.filesDir, "inbox-files/notif").apply { mkdirs() }
      val target = File(dir, safeInboxFilename(payload.filename))
      // A failed write is ignored, and dispatch below still uses target.
      runCatching { target.writeBytes(bytes) }
      // Images are checked first and shown from the downloaded bytes in memory, not from target.
      if (FileKind.isImage(payload.filename, payload.mimeType)) {
        lightboxBytes.value = bytes
      } else if (FileKind.detect(payload.filename, payload.mimeType) == FileKind.HTML_WEBVIEW) {
        // HTML files go to the in-app viewer instead of an external intent.
        onOpenHtml(target, payload.filename, payload.token, payload.mimeType)
      } else {
        openFileWithIntent(context, target, payload.mimeType)
      }
    }
  }
}
