package com.selderel.termio.ui.designsystem

import android.graphics.BitmapFactory
import androidx.compose.ui.unit.Dp
import com.selderel.termio.util.ImageOrientation

private class WallpaperPreparer(
    private val imagePath: String,
    private val blurRadius: Float,
) {
    // Any failure while decoding or softening yields null.
    suspend fun prepare(): PreparedWallpaper? =
        runCatching {
            // Decode upright at half resolution.
            val opts = BitmapFactory.Options().apply { inSampleSize = 2 }
            // A null decode yields a null result.
            val decoded = ImageOrientation.decodeFileUpright(imagePath, opts)
            decoded?.let { bmp ->
                val lum = WallpaperLuminance.average(bmp)
                val softened = softBlurBitmap(bmp, blurRadius)
                // Recycle only when blurring produced a new bitmap.
                if (softened !== bmp) bmp.recycle()
                PreparedWallpaper(softened, lum)
            }
        }.getOrNull()
}

/** Decodes and softens the wallpaper at [imagePath]; null when it cannot be read. */
internal suspend fun loadPreparedWallpaper(imagePath: String, blurRadius: Dp): PreparedWallpaper? =
    WallpaperPreparer(imagePath, blurRadius.value).prepare()
