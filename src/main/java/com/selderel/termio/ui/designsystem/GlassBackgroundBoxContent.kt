/*
 * Fills the screen with one background layer chosen by mode, then composes the content over it in
 * a top-start Box. The wallpaper modes draw a TerminalWallpaperLayer with the app-wide opacity,
 * blur, scrim and revision. Haze mode draws the base gradient registered as a haze source. Any
 * other mode draws a solid bgBase colour.
 */
package com.selderel.termio.ui.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.selderel.termio.ui.testTagId
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource

private class GlassBackgroundBoxContent(
    private val wallpaperGlass: Boolean,
    private val solidWallpaperBg: Boolean,
    private val wallpaperPath: String?,
    private val appWide: AppWideBackgroundConfig?,
    private val scrimColor: Color,
    private val wallpaperRevision: Long,
    private val hazeGlass: Boolean,
    private val baseGradient: Brush,
    private val hazeState: HazeState,
    private val bgBase: Color,
    private val content: @Composable () -> Unit,
) {
    @Composable
    operator fun invoke() {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Either wallpaper flag takes precedence over hazeGlass. It requires wallpaperPath and
            // appWide to be non-null, because the !! operators throw otherwise.
            if (wallpaperGlass || solidWallpaperBg) {
                TerminalWallpaperLayer(
                    imagePath = wallpaperPath!!,
                    modifier = Modifier
                        .fillMaxSize()
                        .testTagId("app-wide-wallpaper-layer"),
                    baseOpacity = appWide!!.opacitySlider,
                    blurRadius = Dp(appWide.blurRadius),
                    scrimColor = scrimColor,
                    wallpaperRevision = wallpaperRevision,
                )
            } else if (hazeGlass) {
                // Marking the gradient with hazeSource lets haze effects bound to the same
                // hazeState blur this layer.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(baseGradient)
                        .hazeSource(hazeState),
                )
            } else {
                Box(modifier = Modifier.fillMaxSize().background(bgBase))
            }
            // Content is composed last, so it draws above whichever background was chosen.
            content()
        }
    }
}
