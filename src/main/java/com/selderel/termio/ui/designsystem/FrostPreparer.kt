/*
 * Decodes the wallpaper upright at reduced resolution, measures its average luminance and blurs
 * it. It then returns an immutable ARGB_8888 ImageBitmap paired with that luminance.
 * blurredWallpaperFrost only builds a FrostPreparer and calls prepare.
 */
package com.selderel.termio.ui.designsystem

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.selderel.termio.util.ImageOrientation

private class FrostPreparer(
    private val wallpaperPath: String,
    private val frostBlur: Float,
) {
    // Any failure while decoding or softening yields null.
    suspend fun prepare(): Pair<ImageBitmap, Float?>? =
        runCatching {
            val previewOpts =
                BitmapFactory.Options().apply {
                    // A sample size of 2 halves each dimension, so a 4000×3000 image decodes at
                    // 2000×1500.
                    inSampleSize = 2
                }
            val wallpaperBitmap = ImageOrientation.decodeFileUpright(wallpaperPath, previewOpts)

            wallpaperBitmap?.let { rawBitmap ->
                val lum = WallpaperLuminance.average(rawBitmap)
                val hazeSource = softBlurBitmap(rawBitmap, frostBlur)
                // Recycles the decoded bitmap only when blurring returned a new instance;
                // otherwise the result itself would be recycled.
                if (hazeSource !== rawBitmap) rawBitmap.recycle()
                val softBitmap = hazeSource.copy(Bitmap.Config.ARGB_8888, false)
                // The same identity check protects the immutable copy that is returned.
                if (softBitmap !== hazeSource) hazeSource.recycle()
                softBitmap!!.asImageBitmap() to lum
            }
        }.getOrNull()
}

/** The frost image for wallpaper-glass surfaces and its luminance; null when it cannot be read. */
internal suspend fun blurredWallpaperFrost(wallpaperPath: String, frostBlur: Float): Pair<ImageBitmap, Float?>? =
    FrostPreparer(wallpaperPath, frostBlur).prepare()
