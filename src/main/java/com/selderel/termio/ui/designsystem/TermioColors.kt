/*
 * Defines the app's color constants as one flat object, with most roles given as a Light and a
 * Dark variant. Most values are ARGB literals; a few roles reuse another constant, so changing the
 * source constant also changes them. The object initializes its properties in declaration order,
 * so each derived value must stay below the property it reads.
 */
package com.selderel.termio.ui.designsystem

import androidx.compose.ui.graphics.Color

object TermioColors {
    // --- Accent primitives ---
    val accentLight: Color = Color(0xFF5B6CCC)
    val accentDark: Color = Color(0xFF8FA3F0)
    val accentStrongLight: Color = Color(0xFF3D4A9C)
    val accentStrongDark: Color = Color(0xFFB8C5F4)
    val accentSoftLight: Color = Color(0xFFE5E8F8)
    val accentSoftDark: Color = Color(0xFF2A3263)

    // --- Light-mode base/status primitives ---
    val bgBaseLight: Color = Color(0xFFF4F6FB)
    val bgElevatedLight: Color = Color(0xFFFFFFFF)
    val bgSunkenLight: Color = Color(0xFFE9EDF6)
    val bgTerminalLight: Color = Color(0xFF1F1B17)
    /**
     * The high byte is the alpha channel, so this scrim is partly transparent and lets content
     * behind it show through.
     */
    val bgScrimLight: Color = Color(0x731A1714)
    val fgPrimaryLight: Color = Color(0xFF2A2520)
    val fgSecondaryLight: Color = Color(0xFF3F352D)
    val fgMutedLight: Color = Color(0xFF463B32)
    val fgInverseLight: Color = Color(0xFFFAF7F2)
    val fgOnAccentLight: Color = Color(0xFFFFFFFF)
    val fgPlaceholderLight: Color = Color(0xFF6E5F50)
    val borderSoftLight: Color = Color(0xFFE3E7F1)
    val borderStrongLight: Color = Color(0xFFC6CDDD)
    val statusOkLight: Color = Color(0xFF5A9970)
    val statusWarnLight: Color = Color(0xFF9E7A26)
    val statusErrLight: Color = Color(0xFFA04A38)
    /**
     * Aliases the accent, so changing accentLight also changes the info status color.
     */
    val statusInfoLight: Color = accentLight
    /**
     * Alpha 0x66 over white gives a translucent fill rather than an opaque surface.
     */
    val buttonGlassFillLight: Color = Color(0x66FFFFFF)

    // --- Dark-mode base/status primitives ---
    val bgBaseDark: Color = Color(0xFF131824)
    val bgElevatedDark: Color = Color(0xFF1E2534)
    val bgSunkenDark: Color = Color(0xFF0D111C)
    val bgTerminalDark: Color = Color(0xFF0A0907)
    val bgScrimDark: Color = Color(0x8C000000)
    val fgPrimaryDark: Color = Color(0xFFEDF1F8)
    val fgSecondaryDark: Color = Color(0xFF9BA6BC)
    val fgMutedDark: Color = Color(0xFF6C7890)
    /**
     * This has the same literal as bgBaseDark but is a separate constant, so the two can drift
     * apart if only one is edited.
     */
    val fgInverseDark: Color = Color(0xFF131824)
    /**
     * This has the same literal as bgSunkenDark but is not an alias of it.
     */
    val fgOnAccentDark: Color = Color(0xFF0D111C)
    /**
     * This matches fgSecondaryDark by value only; editing one leaves the other unchanged.
     */
    val fgPlaceholderDark: Color = Color(0xFF9BA6BC)
    val borderSoftDark: Color = Color(0xFF2B3345)
    val borderStrongDark: Color = Color(0xFF485570)
    val statusOkDark: Color = Color(0xFF8FC9A2)
    val statusWarnDark: Color = Color(0xFFE6BA73)
    val statusErrDark: Color = Color(0xFFE58A78)
    /**
     * This aliases the dark accent, matching how statusInfoLight follows accentLight.
     */
    val statusInfoDark: Color = accentDark
    /**
     * This uses the same RGB as bgElevatedDark with alpha 0x66 instead of 0xFF.
     */
    val buttonGlassFillDark: Color = Color(0x661E2534)

    // Text over the wallpaper, derived from the dark-mode primary foreground.
    val FgPrimaryOnWallpaper: Color = fgPrimaryDark
    /**
     * copy changes only the alpha, so the 0.82 and 0.66 variants keep the RGB of fgPrimaryDark and
     * fade the same color by degrees.
     */
    val FgSecondaryOnWallpaper: Color = FgPrimaryOnWallpaper.copy(alpha = 0.82f)
    val FgMutedOnWallpaper: Color = FgPrimaryOnWallpaper.copy(alpha = 0.66f)
}
