/*
 * Turns an appearance mode and accent color into the app's Compose theme. TermioTheme resolves
 * dark or light, sets status bar icon contrast on the hosting Activity's window, and provides the
 * dark flag and one shared press indication as composition locals. It then wraps content in
 * MaterialTheme and GlassBackground. The two private scheme builders map the same Material roles
 * onto dark or light TermioColors entries around the given accent.
 */
package com.selderel.termio.ui.theme

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import com.selderel.termio.store.AppearanceMode
import com.selderel.termio.ui.designsystem.GlassBackground
import com.selderel.termio.ui.designsystem.LocalIsDarkTheme
import com.selderel.termio.ui.designsystem.PressScaleIndication
import com.selderel.termio.ui.designsystem.TermioColors

/** Build a Material3 ColorScheme for dark mode. */
private fun darkScheme(accent: Color) = darkColorScheme(
    primary = accent,
    onPrimary = TermioColors.fgInverseDark,
    primaryContainer = accent.copy(alpha = 0.3f),
    onPrimaryContainer = TermioColors.fgPrimaryDark,
    secondary = accent,
    background = TermioColors.bgBaseDark,
    onBackground = TermioColors.fgPrimaryDark,
    surface = TermioColors.bgElevatedDark,
    onSurface = TermioColors.fgPrimaryDark,
    surfaceVariant = TermioColors.bgSunkenDark,
    onSurfaceVariant = TermioColors.fgSecondaryDark,
    error = TermioColors.statusErrDark,
    onError = TermioColors.fgInverseDark,
    outline = TermioColors.borderSoftDark,
    outlineVariant = TermioColors.borderStrongDark,
)

/** Build a Material3 ColorScheme for light mode. */
private fun lightScheme(accent: Color) = lightColorScheme(
    primary = accent,
    onPrimary = Color.White,
    primaryContainer = accent.copy(alpha = 0.15f),
    onPrimaryContainer = TermioColors.fgPrimaryLight,
    secondary = accent,
    background = TermioColors.bgBaseLight,
    onBackground = TermioColors.fgPrimaryLight,
    surface = TermioColors.bgElevatedLight,
    onSurface = TermioColors.fgPrimaryLight,
    surfaceVariant = TermioColors.bgSunkenLight,
    onSurfaceVariant = TermioColors.fgSecondaryLight,
    error = TermioColors.statusErrLight,
    onError = Color.White,
    outline = TermioColors.borderSoftLight,
    outlineVariant = TermioColors.borderStrongLight,
)

@Composable
fun TermioTheme(
    mode: AppearanceMode = AppearanceMode.SYSTEM,
    accent: Color = TermioColors.accentDark,
    glassEnabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    // SYSTEM reads the device's dark setting during composition, while LIGHT and DARK ignore it.
    val isDark = when (mode) {
        AppearanceMode.SYSTEM -> isSystemInDarkTheme()
        AppearanceMode.LIGHT -> false
        AppearanceMode.DARK -> true
    }

    ApplyStatusBarIconTheme(isDark)

    // Remembering keeps a single PressScaleIndication across recompositions instead of providing a
    // new instance each time.
    val pressIndication = remember { PressScaleIndication() }

    CompositionLocalProvider(
        LocalIsDarkTheme provides isDark,
        LocalIndication provides pressIndication,
    ) {
        // The scheme is rebuilt on each recomposition from the accent; for example,
        // primaryContainer gets the accent at 0.3 alpha in dark mode and 0.15 in light mode.
        MaterialTheme(
            colorScheme = if (isDark) darkScheme(accent) else lightScheme(accent),
        ) {
            GlassBackground(wallpaperGlass = glassEnabled, content = content)
        }
    }
}

/**
 * Set system status bar icon appearance based on background.
 * Icons should contrast against bgBase.
 */
@Composable
private fun ApplyStatusBarIconTheme(isDark: Boolean) {
    val view = LocalView.current
    // With no Activity there is no window to style, so it returns before registering the
    // SideEffect.
    val activity = findActivity(LocalContext.current) ?: return
    // SideEffect runs after every successful composition, so the window follows the latest isDark.
    SideEffect {
        WindowCompat.getInsetsController(activity.window, view).apply {
            // True asks for dark icons suited to a light bar, so light mode sets true and dark
            // mode false.
            isAppearanceLightStatusBars = !isDark
        }
    }
}

private fun findActivity(context: Context): Activity? {
    var c = context
    // Activity is itself a ContextWrapper, so it is checked inside the loop. The loop unwraps
    // baseContext layers until a non-wrapper context ends the search with null.
    while (c is ContextWrapper) {
        if (c is Activity) return c
        c = c.baseContext
    }
    return null
}
