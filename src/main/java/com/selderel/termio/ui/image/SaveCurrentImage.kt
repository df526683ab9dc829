/*
 * Saves the lightbox's current image to the shared gallery and reports the outcome through
 * saveState. saveCurrentImage gets the bytes from currentItemBytes and writes them with
 * saveImageBytes. It then holds SAVED or FAILED for 1400 ms before setting IDLE again, which gives
 * the UI time to show feedback.
 */
package com.selderel.termio.ui.image

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import coil.ImageLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun saveCurrentImage(
    items: List<LightboxItem>,
    pagerState: PagerState,
    loader: ImageLoader,
    defaultResolver: ImageModelResolver,
    context: Context,
    saveState: MutableState<SaveState>,
) {
    val bytes = currentItemBytes(items, pagerState, loader, defaultResolver, context)
    if (bytes == null) {
        saveState.value = SaveState.FAILED
        // When the bytes can't be fetched, the function returns here, so FAILED stays set without
        // the timed reset to IDLE.
        return
    }
    val ok = saveImageBytes(context, bytes)
    saveState.value = if (ok) SaveState.SAVED else SaveState.FAILED
    delay(1400)
    saveState.value = SaveState.IDLE
}

/** Writes JPEG [bytes] to the gallery (Pictures); true when the write succeeded. */
internal suspend fun saveImageBytes(context: Context, bytes: ByteArray): Boolean =
    withContext(Dispatchers.IO) {
        // runCatching turns any exception into false, including one thrown by the !! assertions
        // below.
        runCatching {
            val cv = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "termio_${System.currentTimeMillis()}.jpg")
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                // RELATIVE_PATH only exists from Android Q onward, so it is not set on earlier
                // versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                }
            }
            // The content-resolver insert creates the gallery entry first, and the bytes are then
            // streamed into the returned URI.
            val uriOut = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)!!
            context.contentResolver.openOutputStream(uriOut)!!.use { os -> os.write(bytes) }
        }.isSuccess
    }
