/*
 * Draws one row of the files segment in a lazy list, as the item content for a given index. It
 * looks up that index's notification, requires a payload, and shows it in an interactive card. The
 * card's body comes from fileRowContent, and its click action comes from fileOpenAction. That
 * action gets the callbacks, scope, context and payload, plus the three shared MutableState
 * holders for opening, error and lightbox bytes.
 */
package com.selderel.termio.ui.inbox

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.selderel.termio.model.PlatformNotification
import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.designsystem.TermioCard
import com.selderel.termio.ui.designsystem.TermioCardVariant
import com.selderel.termio.ui.designsystem.TermioSpacing
import kotlinx.coroutines.CoroutineScope

private class FilesSegmentItemContent(
    private val items: List<PlatformNotification>,
    private val downloadFile: suspend (String) -> Result<ByteArray>,
    private val onMarkLastOpenedFile: (String) -> Unit,
    private val onMarkRead: (String) -> Unit,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onOpenHtml: (String, String, String, String) -> Unit,
    private val opening: MutableState<Boolean>,
    private val openError: MutableState<String?>,
    private val lightboxBytes: MutableState<ByteArray?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must be within items, or this throws.
        val n = items[index]
        // A notification without a payload throws here, so the list must hold only file
        // notifications that carry one.
        val fp = n.payload!!
        TermioCard(
            variant = TermioCardVariant.INTERACTIVE,
            onClick =
                remember(downloadFile, onMarkLastOpenedFile, n, onMarkRead, scope, fp, context, onOpenHtml) {
                    fileOpenAction(
                        downloadFile,
                        onMarkLastOpenedFile,
                        n,
                        onMarkRead,
                        scope,
                        opening,
                        openError,
                        context,
                        fp,
                        onOpenHtml,
                        lightboxBytes,
                    )
                },
            modifier = testTagId(Modifier.padding(bottom = TermioSpacing.sm), "inbox-file-row-${n.id}")
        ) {
            fileRowContent(n, fp)
        }
    }
}
