/*
 * Shares the current lightbox image by writing its bytes to a timestamped JPEG in the cache
 * directory and opening a share chooser with a FileProvider content URI. If the bytes can't be
 * obtained, it returns without doing anything.
 */
package com.selderel.termio.ui.image

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.pager.PagerState
import androidx.core.content.FileProvider
import coil.ImageLoader
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun shareCurrentImage(
    context: Context,
    items: List<LightboxItem>,
    pagerState: PagerState,
    loader: ImageLoader?,
    defaultResolver: ImageModelResolver?,
) {
    val bytes = currentItemBytes(items, pagerState, loader, defaultResolver, context) ?: return
    val file = withContext(Dispatchers.IO) {
        val temp = File(context.cacheDir, "share_${System.currentTimeMillis()}.jpg")
        temp.writeBytes(bytes)
        temp
    }
    // getUriForFile needs a FileProvider registered under this authority that covers the cache
    // directory. The read grant added below lets the receiving app open the file.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "image/jpeg"
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed when the context is not an Activity.
    context.startActivity(Intent.createChooser(intent, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
