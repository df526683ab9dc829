package com.selderel.termio.ui.designsystem

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.ranges.coerceIn

/**
 * Measures a [Bitmap]'s average luminance and maps it to the wallpaper's effective opacity.
 */
object WallpaperLuminance {
    /**
     * Measures perceptual (ITU-R BT.709) average luminance: the bitmap is scaled to 1×1, the
     * single pixel's channels are weighted 0.2126 R + 0.7152 G + 0.0722 B. Returns null for the
     * degenerate (zero-sized) bitmap.
     */
    fun average(bitmap: Bitmap): Float? {
        if (bitmap.width <= 0 || bitmap.height <= 0) return null
        val scaled = Bitmap.createScaledBitmap(bitmap, 1, 1, true)
        val pixel = scaled.getPixel(0, 0)
            .also {
                // Recycle the scaled copy - the source bitmap stays owned by the caller.
                if (scaled != bitmap) scaled.recycle()
            }
        // Alpha is ignored, and each channel is normalized to 0 to 1, so the weighted sum stays
        // within 0 to 1.
        val r = Color.red(pixel) / 255f
        val g = Color.green(pixel) / 255f
        val b = Color.blue(pixel) / 255f
        return 0.2126f * r + 0.7152f * g + 0.0722f * b
    }

    /**
     * Effective wallpaper opacity: a brighter wallpaper gets MORE dimming so the Well scrim keeps
     * the body text readable. A darker wallpaper shows its image more vividly.
     *
     * Slider coupling: a higher Opacity slider weakens the dimming, a lower slider strengthens it.
     * - `dim = 0.20 + 0.42 * lum`.
     * - `sliderFactor = clamp(1 + (0.6 - slider) * 1.25, 0.4 … 1.6)` - 1.0 at the 0.6 default.
     * - `effective = clamp(1 - dim * sliderFactor, 0.12 … 0.75)`.
     *
     * Without a usable luminance the raw [slider] is returned. [slider] defaults to 0.6.
     */
    fun effectiveOpacity(luminance: Float?, slider: Float = 0.6f): Float {
        // A negative luminance counts as unmeasured, like null, and the raw slider comes back
        // unclamped.
        if (luminance == null || luminance < 0f) return slider
        val dim = 0.20f + 0.42f * luminance.coerceIn(0f, 1f)
        // Example: luminance 0.5 and slider 0.6 give dim 0.41 and factor 1.0, so 0.59. Slider 1.0
        // gives factor 0.5 and 0.795, which clamps to 0.75.
        val sliderFactor = (1f + (0.6f - slider) * 1.25f).coerceIn(0.4f, 1.6f)
        return (1f - (dim * sliderFactor)).coerceIn(0.12f, 0.75f)
    }

    /**
     * Card glass-frost scrim alpha: how opaque a frosted card fill is over a wallpaper.
     *
     * The slider maps to [0.55…0.93] in dark mode and [0.36…0.90] in light, and a BRIGHT
     * wallpaper adds up to 0.36 of extra scrim in dark mode / a DARK wallpaper adds up to 0.07
     * in light mode, so cards stay legible on high-contrast wallpapers without turning solid.
     */
    fun cardFrostScrimAlpha(slider: Float, isDark: Boolean, luminance: Float? = null): Float {
        // This rescales the slider's 0.2 to 1 range to 0 to 1, so 0.6 becomes 0.5 and gives a dark
        // base of 0.74.
        val grass = (slider.coerceIn(0.2f, 1f) - 0.2f) / 0.8f
        // Dark mode at luminance 0.8 or more adds 0.4 * 0.90 = 0.36. Light mode at luminance 0
        // adds 0.35 * 0.20 = 0.07.
        val boost = if (luminance == null || luminance < 0f) {
            0f
        } else if (isDark) {
            ((luminance - 0.4f).coerceIn(0f, 0.4f)) * 0.90f
        } else {
            ((0.55f - luminance).coerceIn(0f, 0.35f)) * 0.20f
        }
        // The 0.95 cap keeps a full slider plus the boost below a solid fill. For example, 0.93 +
        // 0.36 clamps to 0.95.
        return if (isDark) (0.55f + 0.38f * grass + boost).coerceIn(0.35f, 0.95f)
        else (0.36f + 0.54f * grass + boost).coerceIn(0.32f, 0.95f)
    }
}
