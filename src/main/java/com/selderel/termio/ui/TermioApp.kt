/*
 * Root composable that turns the theme store's flows into Compose state, publishes wallpaper and
 * app-wide background settings as composition locals, and mounts the app content inside
 * TermioTheme. Each collected value recomposes this function when its flow emits, so the locals
 * and the theme follow store changes. DemoModeBanner is a separate top-aligned strip with a
 * local-data label and an exit button that calls back to its caller.
 */
package com.selderel.termio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.di.AppContainer
import com.selderel.termio.ui.designsystem.AppWideBackgroundConfig
import com.selderel.termio.ui.designsystem.LocalAppWideBackground
import com.selderel.termio.ui.designsystem.LocalWallpaperPath
import com.selderel.termio.ui.designsystem.LocalWallpaperRevision
import com.selderel.termio.ui.designsystem.TermioCard
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.theme.TermioTheme

/**
 * 应用根：提供壁纸 / 全局背景相关的 CompositionLocal，套用主题后挂载应用内容。
 */
@Composable
fun TermioApp(
    container: AppContainer,
    onTryDemo: (() -> Unit)? = null,
    onExitDemo: (() -> Unit)? = null,
) {
    // Each flow is read as State; a new emission recomposes TermioApp and re-provides the values
    // below.
    val appearance by container.themeStore.appearance.collectAsState()
    val activeTheme by container.themeStore.theme.collectAsState()
    val wallpaperPath by container.themeStore.wallpaperPath.collectAsState()
    val wallpaperRevision by container.themeStore.wallpaperRevision.collectAsState()
    val applyBackgroundAppWide by container.themeStore.applyBackgroundAppWide.collectAsState()
    val appWideBgOpacity by container.themeStore.appWideBgOpacity.collectAsState()
    val appWideBgBlurRadius by container.themeStore.appWideBgBlurRadius.collectAsState()
    // 液态玻璃 chrome 开关，传给主题
    val glassChromeEnabled by container.themeStore.glassChromeEnabled.collectAsState()
    // Locals are provided outside TermioTheme, so the theme and all content inside it read the
    // same values. The app-wide background is null when the toggle is off, and then the collected
    // opacity and blur are not passed on.
    CompositionLocalProvider(
        LocalWallpaperPath provides wallpaperPath,
        LocalWallpaperRevision provides wallpaperRevision,
        LocalAppWideBackground provides if (applyBackgroundAppWide) AppWideBackgroundConfig(
            opacitySlider = appWideBgOpacity,
            blurRadius = appWideBgBlurRadius,
        ) else null,
    ) {
        // Only the active theme's accent is used here; appearance selects the mode.
        TermioTheme(mode = appearance, accent = activeTheme.accent, glassEnabled = glassChromeEnabled) {
            // TermioAppContent returns a value that the trailing () invokes at once, inside the
            // theme's scope.
            TermioAppContent(
                container = container,
                onTryDemo = onTryDemo,
                onExitDemo = onExitDemo,
            )()
        }
    }
}

@Composable
internal fun DemoModeBanner(onExitDemo: () -> Unit) {
    // fillMaxSize then wrapContentHeight(Top) gives the card the full width while its height
    // shrinks to the row, aligned to the top of the given space; zero corners keep it square.
    TermioCard(
        modifier = Modifier
            .fillMaxSize()
            .wrapContentHeight(Alignment.Top)
            .testTagId("demo-mode-banner"),
        cornerRadius = 0.dp,
    ) {
        // SpaceBetween puts the label at the start and the exit button at the end.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .padding(horizontal = TermioSpacing.md),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.demo_local_data),
                style = TermioType.headingSm.copy(color = TermioTokens.fgPrimary()),
            )
            TextButton(
                onClick = onExitDemo,
                modifier = Modifier.testTagId("demo-exit"),
            ) {
                Text(stringResource(R.string.demo_exit))
            }
        }
    }
}
