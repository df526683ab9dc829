package com.selderel.termio.ui.designsystem

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Wallpaper image plus the exact layout of the root container used to show it.
 *
 * @property opacitySlider the user's raw Wallpaper-screen slider value.
 * @property luminance measured average luminance, or null when not yet measured.
 */
data class WallpaperFrost(
    val image: ImageBitmap,
    val rootWidthPx: Int,
    val rootHeightPx: Int,
    val opacitySlider: Float = 0.6f,
    val luminance: Float? = null,
)
