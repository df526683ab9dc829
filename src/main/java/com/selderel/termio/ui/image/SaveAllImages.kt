/*
 * Saves a list of lightbox items into the device gallery and provides a Compose button that starts
 * the save and shows its progress. The suspend function runs on the IO dispatcher. It turns each
 * item into JPEG bytes, either taken directly or loaded through Coil and re-encoded, and inserts
 * them into MediaStore, calling a progress callback after each item. The button drives a small
 * state holder: Idle, then Saving with running counts, then Result with the final tally, then Idle
 * again after a short pause.
 */
package com.selderel.termio.ui.image

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.ImageLoader
import coil.request.ImageRequest

import com.selderel.termio.R

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Writes every item as a JPEG into Pictures/Termio via the MediaStore, reporting progress after
 * each item. Returns the number of saved images paired with the total item count.
 */
suspend fun saveAllToGallery(
    context: Context,
    items: List<LightboxItem>,
    loader: ImageLoader?,
    defaultResolver: ImageModelResolver?,
    onProgress: (done: Int, total: Int) -> Unit,
): Pair<Int, Int> =
    withContext(Dispatchers.IO) {
        // Counts only successful writes; items that yield no bytes or fail to insert still advance
        // progress but are not counted.
        var saved = 0
        items.forEachIndexed { idx, item ->
            val bytes: ByteArray? =
                when (item) {
                    is LightboxItem.Bytes -> item.bytes
                    is LightboxItem.Path -> {
                        // A per-item override wins over the default resolver; if the loader or the
                        // chosen resolver is null, the item yields no bytes and is skipped.
                        val resolver = item.resolverOverride ?: defaultResolver
                        if (loader == null || resolver == null) {
                            null
                        } else {
                            // Load through Coil and re-encode the decoded bitmap as JPEG.
                            runCatching {
                                val req =
                                    ImageRequest.Builder(context)
                                        .data(resolver.model(item.path))
                                        .build()
                                // `execute` suspends, so the load runs inside the surrounding IO
                                // context, and any exception is caught by the enclosing
                                // runCatching.
                                val result = loader.execute(req)
                                val drawable = result.drawable
                                // Only BitmapDrawable results can be compressed here; any other
                                // drawable type ends the block with null, so the item is skipped.
                                val bitmap =
                                    (drawable as? BitmapDrawable)?.bitmap
                                        ?: return@runCatching null
                                // Re-encodes at JPEG quality 90, whatever format the source image
                                // had.
                                ByteArrayOutputStream()
                                    .also { out ->
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                                    }
                                    .toByteArray()
                            }
                                .getOrNull()
                        }
                    }
                }
            if (bytes != null) {
                val ok = runCatching {
                    val cv =
                        ContentValues().apply {
                            // The index keeps names distinct when several items are saved within
                            // the same millisecond, e.g. `termio_<ms>_0.jpg` and
                            // `termio_<ms>_1.jpg`.
                            put(MediaStore.Images.Media.DISPLAY_NAME, "termio_${System.currentTimeMillis()}_$idx.jpg")
                            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                            // RELATIVE_PATH is set only on API 29 and above, so on older versions
                            // no Termio subfolder is requested.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Termio")
                            }
                        }
                    // A null URI from insert makes this item count as failed rather than throwing.
                    val uri =
                        context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)
                            ?: return@runCatching false
                    // If openOutputStream returns null, `!!` throws, and runCatching turns that
                    // into false.
                    context.contentResolver.openOutputStream(uri)!!.use { os ->
                        os.write(bytes)
                    }
                    true
                }
                    .getOrDefault(false)
                if (ok) saved += 1
            }
            // Called once per item whether or not it was saved, so three items report (1,3), (2,3)
            // and (3,3).
            onProgress(idx + 1, items.size)
        }
        // The first value is the number saved, and the second is always `items.size`, so a partial
        // save shows as, e.g., 2 to 3.
        saved to items.size
    }

/**
 * Button that saves all items to the Gallery. Hidden when there is one or fewer items.
 *
 * Tapping walks `items` through [saveAllToGallery] and shows progress text and a final summary,
 * then returns to the idle label.
 */
@Composable
fun SaveAllButton(
    items: List<LightboxItem>,
    modifier: Modifier = Modifier,
) {
    // With zero or one item nothing is composed, so the button is absent.
    if (items.size <= 1) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val loader = LocalAuthedImageLoader.current
    val resolver = LocalImageModelResolver.current
    // Keyed on `items`, so a new list resets the state to Idle.
    val state = remember(items) { mutableStateOf<SaveAllState>(SaveAllState.Idle) }
    val label =
        when (val current = state.value) {
            // In the Result state, the label reads "Saved 3 images" when all three succeed and
            // "Saved 2 of 3" otherwise.
            SaveAllState.Idle -> "Save all (${items.size})"
            is SaveAllState.Saving -> "Saving ${current.done}/${current.total}"
            is SaveAllState.Result ->
                if (current.saved == current.total) "Saved ${current.saved} images" else "Saved ${current.saved} of ${current.total}"
        }
    val isBusy = state.value is SaveAllState.Saving
    // The button stays clickable while a result is shown, so a new save can start before the pause
    // ends.
    val isDisabled = state.value !is SaveAllState.Idle && state.value !is SaveAllState.Result
    Row(
        modifier =
            modifier
                .clip(RoundedCornerShape(8.dp))
                .background(Color.Black.copy(alpha = 0.35f))
                .clickable(
                    enabled = !isDisabled,
                    onClick = {
                        state.value = SaveAllState.Saving(0, items.size)
                        scope.launch {
                            val (saved, total) =
                                saveAllToGallery(context, items, loader, resolver) { done, total ->
                                    state.value = SaveAllState.Saving(done, total)
                                }
                            // The summary stays visible for 1.8 seconds before the label returns
                            // to the idle text.
                            state.value = SaveAllState.Result(saved, total)
                            delay(1_800)
                            state.value = SaveAllState.Idle
                        }
                    },
                )
                .padding(horizontal = 10.dp, vertical = 6.dp)
                .testTag("inbox-save-all-button"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // While saving, a spinner takes the icon's place at the same 14 dp size, so the row keeps
        // its size.
        if (isBusy) {
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            Icon(
                Icons.Outlined.FileDownload,
                contentDescription = stringResource(R.string.a11y_save_all),
                modifier = Modifier.size(14.dp),
                tint = Color.White.copy(alpha = 0.9f),
            )
        }
        Text(
            text = label,
            modifier = Modifier.padding(start = 6.dp).testTag("inbox-save-all-label"),
            color = Color.White.copy(alpha = 0.9f),
            fontSize = 12.sp,
        )
    }
}
