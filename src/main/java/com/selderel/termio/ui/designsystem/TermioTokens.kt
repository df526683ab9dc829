/*
 * Resolves semantic color roles for the current theme: each composable getter reads the flag from
 * LocalIsDarkTheme and returns the dark or light TermioColors entry. fgPrimary, fgSecondary and
 * fgMuted also read the wallpaper frost luminance and go through foregroundForSurface, so a light
 * theme over a dark wallpaper gets the dark-theme ink. Property getters wrap most functions, and a
 * few size constants alias radius and type values. Every color lookup needs composition except
 * foregroundForSurface.
 */
package com.selderel.termio.ui.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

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
     * When no wallpaper frost is provided the luminance is null, so only the theme decides; for
     * example, a light theme with luminance 0.2 returns fgPrimaryDark, and with 0.8 returns
     * fgPrimaryLight.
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
     * The dark theme reuses the fgInverseDark palette entry, while the light theme returns plain
     * white rather than a TermioColors value.
     */
    @Composable
    fun fgOnStatusErr(): Color = if (isDark()) TermioColors.fgInverseDark else Color.White

    @Composable
    fun statusInfo(): Color = if (isDark()) TermioColors.statusInfoDark else TermioColors.statusInfoLight

    @Composable
    fun bgTerminal(): Color = if (isDark()) TermioColors.bgTerminalDark else TermioColors.bgTerminalLight

    // Property forms of the role colors above, for call sites that read them without parentheses.
    val bgBase: Color @Composable get() = bgBase()
    /**
     * buttonGlassFill, borderStrong and accentStrong have no property form, so callers must use
     * their function forms.
     */
    val bgElevated: Color @Composable get() = bgElevated()
    val bgSunken: Color @Composable get() = bgSunken()
    val bgScrim: Color @Composable get() = bgScrim()
    val fgPrimary: Color @Composable get() = fgPrimary()
    val fgSecondary: Color @Composable get() = fgSecondary()
    val fgMuted: Color @Composable get() = fgMuted()
    val fgInverse: Color @Composable get() = fgInverse()
    val fgOnAccent: Color @Composable get() = fgOnAccent()
    val fgPlaceholder: Color @Composable get() = fgPlaceholder()
    val borderSoft: Color @Composable get() = borderSoft()
    val accent: Color @Composable get() = accent()
    val accentSoft: Color @Composable get() = accentSoft()
    val statusOk: Color @Composable get() = statusOk()
    val statusWarn: Color @Composable get() = statusWarn()
    val statusErr: Color @Composable get() = statusErr()
    val fgOnStatusErr: Color @Composable get() = fgOnStatusErr()
    val statusInfo: Color @Composable get() = statusInfo()
    val bgTerminal: Color @Composable get() = bgTerminal()
    /**
     * A Boolean property named isDark gets a JVM getter named isDark, which would clash with the
     * isDark() function below; renaming the getter keeps both declarations compiling.
     */
    @get:JvmName("isDarkValue")
    val isDark: Boolean @Composable get() = isDark()

    /**
     * Every themed getter in this object goes through here, so the result follows whatever the
     * nearest provider of LocalIsDarkTheme supplies.
     */
    @Composable
    fun isDark(): Boolean = LocalIsDarkTheme.current

    /**
     * Returns true for any dark theme; in a light theme it returns true only for a dark wallpaper,
     * so a null luminance or 0.7 gives false and 0.4 gives true.
     */
    @Composable
    fun usesLightWallpaperInk(
        wallpaperLuminance: Float? = LocalWallpaperFrost.current?.luminance,
    ): Boolean = isDark() || isDarkWallpaper(wallpaperLuminance)

    // A light theme over a wallpaper whose luminance falls in [0, 0.55) counts as dark.
    @Composable
    private fun isDarkWallpaper(
        wallpaperLuminance: Float? = LocalWallpaperFrost.current?.luminance,
    ): Boolean = !isDark() && isDarkLuminance(wallpaperLuminance)

    /**
     * The range is half-open and rejects negatives: null, -0.1 and 0.55 all give false, while 0
     * and 0.54 give true.
     */
    private fun isDarkLuminance(luminance: Float?): Boolean =
        luminance != null &&
            luminance >= 0f &&
            luminance < 0.55f

    /**
     * Takes plain values instead of reading locals, so it can be called outside composition. It
     * returns darkInk for a dark theme or a wallpaper luminance in [0, 0.55), and lightInk otherwise.
     */
    internal fun foregroundForSurface(
        isDarkTheme: Boolean,
        wallpaperLuminance: Float?,
        lightInk: Color,
        darkInk: Color,
    ): Color {
        // A dark theme ignores the wallpaper entirely, so even a bright wallpaper such as 0.9
        // still gets darkInk.
        if (isDarkTheme) return darkInk
        // Only reached in a light theme; a wallpaper with no known luminance (null) falls through
        // to lightInk.
        if (isDarkLuminance(wallpaperLuminance)) return darkInk
        return lightInk
    }

    /** Corner radius of small tag-like tiles (image thumbnails, chips). */
    val RadiusTag: Dp = TermioRadius.sm

    /** Width of a hairline border. */
    val HairlineWidth: Dp = 0.5.dp

    /** Font size of [TermioType.captionXs]. */
    val FontSizeXs: TextUnit = TermioType.captionXs.fontSize

    /** Font size of [TermioType.body]. */
    val FontSizeMd: TextUnit = TermioType.body.fontSize

}
