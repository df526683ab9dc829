package com.selderel.termio.ui.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object TermioTokens {
    @Composable
    fun bgBase(): Color = if (isDark()) TermioColors.bgBaseDark else TermioColors.bgBaseLight

    @Composable
    fun bgElevated(): Color = if (isDark()) TermioColors.bgElevatedDark else TermioColors.bgElevatedLight

    @Composable
    fun bgSunken(): Color = if (isDark()) TermioColors.bgSunkenDark else TermioColors.bgSunkenLight

    @Composable
    fun bgScrim(): Color = if (isDark()) TermioColors.bgScrimDark else TermioColors.bgScrimLight

    @Composable
    fun buttonGlassFill(): Color = if (isDark()) TermioColors.buttonGlassFillDark else TermioColors.buttonGlassFillLight

    /**
     * Wallpaper luminance is null when LocalWallpaperFrost provides no frost.
     */
    @Composable
    fun fgPrimary(): Color = foregroundForSurface(
        isDarkTheme = isDark(),
        wallpaperLuminance = LocalWallpaperFrost.current?.luminance,
        lightInk = TermioColors.fgPrimaryLight,
        darkInk = TermioColors.fgPrimaryDark,
    )

    @Composable
    fun fgSecondary(): Color = foregroundForSurface(
        isDarkTheme = isDark(),
        wallpaperLuminance = LocalWallpaperFrost.current?.luminance,
        lightInk = TermioColors.fgSecondaryLight,
        darkInk = TermioColors.fgSecondaryDark,
    )

    @Composable
    fun fgMuted(): Color = foregroundForSurface(
        isDarkTheme = isDark(),
        wallpaperLuminance = LocalWallpaperFrost.current?.luminance,
        lightInk = TermioColors.fgMutedLight,
        darkInk = TermioColors.fgMutedDark,
    )

    @Composable
    fun fgInverse(): Color = if (isDark()) TermioColors.fgInverseDark else TermioColors.fgInverseLight

    @Composable
    fun fgOnAccent(): Color = if (isDark()) TermioColors.fgOnAccentDark else TermioColors.fgOnAccentLight

    @Composable
    fun fgPlaceholder(): Color = if (isDark()) TermioColors.fgPlaceholderDark else TermioColors.fgPlaceholderLight

    @Composable
    fun borderSoft(): Color = if (isDark()) TermioColors.borderSoftDark else TermioColors.borderSoftLight

    @Composable
    fun borderStrong(): Color = if (isDark()) TermioColors.borderStrongDark else TermioColors.borderStrongLight

    @Composable
    fun accent(): Color = if (isDark()) TermioColors.accentDark else TermioColors.accentLight

    @Composable
    fun accentStrong(): Color = if (isDark()) TermioColors.accentStrongDark else TermioColors.accentStrongLight

    @Composable
    fun accentSoft(): Color = if (isDark()) TermioColors.accentSoftDark else TermioColors.accentSoftLight

    @Composable
    fun statusOk(): Color = if (isDark()) TermioColors.statusOkDark else TermioColors.statusOkLight

    @Composable
    fun statusWarn(): Color = if (isDark()) TermioColors.statusWarnDark else TermioColors.statusWarnLight

    @Composable
    fun statusErr(): Color = if (isDark()) TermioColors.statusErrDark else TermioColors.statusErrLight

    /**
     * In light theme this is plain white rather than a palette token.
     */
    @Composable
    fun fgOnStatusErr(): Color = if (isDark()) TermioColors.fgInverseDark else Color.White

    @Composable
    fun statusInfo(): Color = if (isDark()) TermioColors.statusInfoDark else TermioColors.statusInfoLight

    @Composable
    fun bgTerminal(): Color = if (isDark()) TermioColors.bgTerminalDark else TermioColors.bgTerminalLight

    /**
     * Reads LocalIsDarkTheme, not the system setting.
     */
    @Composable
    fun isDark(): Boolean = LocalIsDarkTheme.current

    /**
     * True in dark theme, or in light theme over a dark wallpaper. For example, light theme at
     * luminance 0.3 gives true, and at 0.55 gives false.
     */
    @Composable
    fun usesLightWallpaperInk(
        wallpaperLuminance: Float? = LocalWallpaperFrost.current?.luminance,
    ): Boolean = isDark() || isDarkWallpaper(wallpaperLuminance)

    // A light theme over a wallpaper whose luminance falls in [0, 0.55) counts as dark.
    @Composable
    private fun isDarkWallpaper(
        wallpaperLuminance: Float? = LocalWallpaperFrost.current?.luminance,
    ): Boolean {
        val luminance = wallpaperLuminance
        // A null or negative luminance never counts as dark.
        return !isDark() &&
            luminance != null &&
            luminance >= 0f &&
            luminance < 0.55f
    }

    /**
     * Takes plain values instead of reading locals, so it can be called outside composition. It
     * returns darkInk for a dark theme and lightInk otherwise, whatever the luminance.
     */
    internal fun foregroundForSurface(
        isDarkTheme: Boolean,
        wallpaperLuminance: Float?,
        lightInk: Color,
        darkInk: Color,
    ): Color {
        if (isDarkTheme) return darkInk
        return lightInk
    }

}
