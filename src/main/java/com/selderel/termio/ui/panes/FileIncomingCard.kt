/*
 * Renders a tappable card for one incoming file event and routes a tap to an image lightbox, an
 * HTML viewer, the system chooser or a download retry, depending on whether the file is stored
 * locally and whether the event has expired. Each composition asks the file store for the local
 * file, so the status icon and the tap action follow the store's current state. Three per-token
 * state holders (retry flag, image bytes, HTML file) link the tap to the popups drawn below the
 * card. The private helper openLocal reports back through callbacks that fill those holders. A
 * retry shows a spinner that a coroutine clears after three seconds.
 */
package com.selderel.termio.ui.panes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.model.FileIncomingEvent
import com.selderel.termio.store.FileInboxStore
import com.selderel.termio.ui.designsystem.TermioCard
import com.selderel.termio.ui.designsystem.TermioCardVariant
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.image.ImageLightbox
import com.selderel.termio.ui.inbox.FileKind
import com.selderel.termio.ui.inbox.humanFileSize
import com.selderel.termio.ui.inbox.openFileWithIntent
import com.selderel.termio.ui.usercenter.HtmlViewerScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Inline card for an incoming file event.
 *
 * Renders one row: file icon · filename · size + mime · trailing status icon (download /
 * spinner / checkmark / warning). Tap = open the file, or retry the download if it is not local yet.
 *
 * Behavior matrix (driven by [FileInboxStore] state):
 * - Local bytes exist + image → tap opens [ImageLightbox]
 * - Local bytes exist + HTML → tap opens [HtmlViewerScreen]
 * - Local bytes exist + other → tap fires [openFileWithIntent] (system chooser)
 * - Local bytes missing but not expired → tap fires `retryDownload()`, the row icon shows a
 * spinner for a few seconds
 * - Expired → trailing icon swaps to a warning glyph; tap does nothing
 */
@Composable
fun FileIncomingCard(
    event: FileIncomingEvent,
    fileStore: FileInboxStore,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Coroutines launched here are cancelled when the card leaves the composition, which stops
    // both the spinner timer and a pending image read.
    val scope = rememberCoroutineScope()

    // Per-event state, keyed by the event token.
    val token = event.token
    // Keyed on the token, so a card recomposed with a different event starts with no spinner and
    // no open popup.
    val retrying = remember(token) { mutableStateOf(false) }
    // Non-null bytes make the lightbox visible; setting it back to null closes it.
    val showLightbox = remember(token) { mutableStateOf<ByteArray?>(null) }
    // A non-null file shows the HTML viewer; onBack clears it.
    val showHtml = remember(token) { mutableStateOf<java.io.File?>(null) }

    val fgPrimary = TermioTokens.fgPrimary
    val fgSecondary = TermioTokens.fgSecondary
    val fgMuted = TermioTokens.fgMuted
    val accent = TermioTokens.accent
    val okColor = TermioTokens.statusOk
    val warnColor = TermioTokens.statusErr

    val available = !event.isExpired()
    // Looked up on every recomposition, so once a retried download lands, the next recomposition
    // shows the checkmark and opens the file.
    val local = fileStore.localFile(event)
    val isLocal = local != null
    val fileKind = FileKind.detect(event.filename, event.mimeType)
    // Classified by MIME prefix, separately from FileKind, and it takes precedence over FileKind
    // both for the icon and in openLocal.
    val isImage = event.mimeType.startsWith("image/")

    // No handler is passed while a retry is pending. The local check comes before the expiry
    // check, so an expired event whose file is already stored still opens. An expired event with
    // no local file does nothing.
    val onClick = if (retrying.value) null else fun() {
        if (isLocal) {
            // isLocal is defined as local != null, so the non-null assertion holds in this branch.
            openLocal(context, scope, local!!, event, fileKind, isImage,
                { showLightbox.value = it }, { showHtml.value = it })
        } else if (available) {
            retrying.value = true
            fileStore.retryDownload(event)
            // The spinner is time-based and does not track the download. After 3000 ms the flag
            // resets whether or not the file has arrived.
            scope.launch { delay(3000); retrying.value = false }
        }
    }

    TermioCard(
        variant = TermioCardVariant.INTERACTIVE,
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 0.dp, vertical = TermioSpacing.xs),
            horizontalArrangement = Arrangement.spacedBy(TermioSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // File-type icon, then filename + metadata, then the trailing status icon
            Icon(
                imageVector = when {
                    // Checked in order: an image MIME type wins even if FileKind would classify
                    // the file as HTML.
                    isImage -> Icons.Filled.Image
                    fileKind == FileKind.HTML_WEBVIEW -> Icons.Filled.Language
                    event.mimeType == "application/pdf" -> Icons.Filled.Description
                    else -> Icons.Filled.Description
                },
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = fgSecondary,
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = event.filename,
                    maxLines = 2,
                    style = TermioType.headingSm.copy(color = fgPrimary),
                )
                // The subtype is uppercased and cut to 12 characters, e.g. "image/png" becomes
                // "PNG" and "application/vnd.openxmlformats…" becomes "VND.OPENXMLF". A MIME type
                // with no slash is used whole.
                Text(
                    text = if (available)
                        stringResource(R.string.pane_file_metadata,
                            humanFileSize(event.size),
                            event.mimeType.substringAfter('/').uppercase().take(12))
                    else
                        stringResource(R.string.pane_file_metadata_expired,
                            humanFileSize(event.size),
                            event.mimeType.substringAfter('/').uppercase().take(12)),
                    style = TermioType.caption.copy(color = fgMuted),
                )
            }
            Spacer(Modifier.width(TermioSpacing.xs))
            // Precedence: spinner, then checkmark, then warning. A locally stored file therefore
            // shows the checkmark even after expiry.
            when {
                retrying.value -> CircularProgressIndicator(
                    modifier = Modifier.size(18.dp), color = accent, strokeWidth = 2.dp,
                )
                isLocal -> Icon(Icons.Filled.CheckCircle, contentDescription = null,
                    modifier = Modifier.size(20.dp), tint = okColor)
                !available -> Icon(Icons.Filled.Warning, contentDescription = null,
                    modifier = Modifier.size(20.dp), tint = warnColor)
                else -> Icon(Icons.Filled.Download, contentDescription = stringResource(R.string.pane_download),
                    modifier = Modifier.size(TermioSpacing.lg), tint = fgMuted)
            }
        }
    }

    // Image lightbox
    ImageLightbox(
        visible = showLightbox.value != null,
        bytes = showLightbox.value,
        onDismiss = { showLightbox.value = null },
    )

    // HTML viewer popup
    showHtml.value?.let { f ->
        HtmlViewerScreen(
            file = f,
            filename = event.filename,
            onBack = { showHtml.value = null },
            onRetryDownload = {
                fileStore.downloadNow(event) != null
            },
        )
    }
}

// ── Helpers ──────────────────────────────────────────────────

/** Open a verified-local file in the appropriate viewer. */
private fun openLocal(
    context: android.content.Context,
    scope: kotlinx.coroutines.CoroutineScope,
    file: java.io.File,
    event: FileIncomingEvent,
    fileKind: FileKind,
    isImage: Boolean,
    setLightboxBytes: (ByteArray?) -> Unit,
    setHtmlFile: (java.io.File) -> Unit,
) {
    // The image is read off the main thread on the IO dispatcher. The state update then runs back
    // in the composition's scope.
    if (isImage) {
        scope.launch {
            val bytes = withContext(Dispatchers.IO) {
                // A failed read, such as a file removed after the local check, yields null, which
                // keeps the lightbox hidden.
                runCatching { file.readBytes() }.getOrNull()
            }
            setLightboxBytes(bytes)
        }
    } else if (fileKind == FileKind.HTML_WEBVIEW) {
        // Only records the file; the composable shows the HTML viewer once this state is non-null.
        setHtmlFile(file)
    } else {
        // All other kinds go to the system handler with the event's own MIME type rather than the
        // detected FileKind.
        openFileWithIntent(context, file, event.mimeType)
    }
}
