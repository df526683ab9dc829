package com.selderel.termio.ui.designsystem

import androidx.compose.ui.graphics.Color

/**
 * Raw color values for the design system, kept in Light/Dark pairs so each role can pick its
 * variant by theme.
 */
object TermioColors {
    // --- Accent primitives ---
    val AccentLight: Color = Color(0xFF5B6CCC)
    val AccentDark: Color = Color(0xFF8FA3F0)
    val AccentStrongLight: Color = Color(0xFF3D4A9C)
    val AccentStrongDark: Color = Color(0xFFB8C5F4)
    val AccentSoftLight: Color = Color(0xFFE5E8F8)
    val AccentSoftDark: Color = Color(0xFF2A3263)

    // --- Light-mode base/status primitives ---
    val BgBaseLight: Color = Color(0xFFF4F6FB)
    val BgElevatedLight: Color = Color(0xFFFFFFFF)
    val BgSunkenLight: Color = Color(0xFFE9EDF6)
    /**
     * Unlike the other light backgrounds, the terminal surface stays dark in light mode.
     */
    val BgTerminalLight: Color = Color(0xFF1F1B17)
    /**
     * Alpha 0x73 is 115 of 255, about 45% opacity; the dark scrim at 0x8C is about 55%.
     */
    val BgScrimLight: Color = Color(0x731A1714)
    val FgPrimaryLight: Color = Color(0xFF2A2520)
    val FgSecondaryLight: Color = Color(0xFF3F352D)
    val FgMutedLight: Color = Color(0xFF463B32)
    val FgInverseLight: Color = Color(0xFFFAF7F2)
    val FgOnAccentLight: Color = Color(0xFFFFFFFF)
    val FgPlaceholderLight: Color = Color(0xFF6E5F50)
    val BorderSoftLight: Color = Color(0xFFE3E7F1)
    val BorderStrongLight: Color = Color(0xFFC6CDDD)
    val StatusOkLight: Color = Color(0xFF5A9970)
    val StatusWarnLight: Color = Color(0xFF9E7A26)
    val StatusErrLight: Color = Color(0xFFA04A38)
    /**
     * Aliases the accent, so changing AccentLight also changes the info status color.
     */
    val StatusInfoLight: Color = AccentLight
    val ButtonGlassFillLight: Color = Color(0x66FFFFFF)

    // --- Dark-mode base/status primitives ---
    val BgBaseDark: Color = Color(0xFF131824)
    val BgElevatedDark: Color = Color(0xFF1E2534)
    val BgSunkenDark: Color = Color(0xFF0D111C)
    val BgTerminalDark: Color = Color(0xFF0A0907)
    val BgScrimDark: Color = Color(0x8C000000)
    val FgPrimaryDark: Color = Color(0xFFEDF1F8)
    val FgSecondaryDark: Color = Color(0xFF9BA6BC)
    val FgMutedDark: Color = Color(0xFF6C7890)
    val FgInverseDark: Color = Color(0xFF131824)
    val FgOnAccentDark: Color = Color(0xFF0D111C)
    val FgPlaceholderDark: Color = Color(0xFF9BA6BC)
    val BorderSoftDark: Color = Color(0xFF2B3345)
    val BorderStrongDark: Color = Color(0xFF485570)
    val StatusOkDark: Color = Color(0xFF8FC9A2)
    val StatusWarnDark: Color = Color(0xFFE6BA73)
    val StatusErrDark: Color = Color(0xFFE58A78)
    val StatusInfoDark: Color = AccentDark
    val ButtonGlassFillDark: Color = Color(0x661E2534)

    // Text over the wallpaper, derived from the dark-mode primary foreground.
    val FgPrimaryOnWallpaper: Color = FgPrimaryDark
    /**
     * The 0.82 and 0.66 alphas fade the same hue rather than switching to another color.
     */
    val FgSecondaryOnWallpaper: Color = FgPrimaryOnWallpaper.copy(alpha = 0.82f)
    val FgMutedOnWallpaper: Color = FgPrimaryOnWallpaper.copy(alpha = 0.66f)
}
