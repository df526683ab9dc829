/*
 * Bundles a wallpaper Bitmap with a luminance value that may be absent.
 */
package com.selderel.termio.ui.designsystem

import android.graphics.Bitmap

internal data class PreparedWallpaper(
    val bitmap: Bitmap,
    val luminance: Float?,
)
