/*
 * Builds the app's main screen: optional top content sits above a Scaffold whose bottom bar and
 * body share one mutable selected-tab index. The bottom bar receives that index, and the body
 * reads it to pick the current entry from TABS and render it through MainScaffoldTabContent. Each
 * tab's saveable state is kept under its own index, so switching tabs and back restores it.
 * Tapping outside clears focus, and a status-bar-height backdrop can be drawn over the content
 * while a tab other than index 0 is shown.
 */
package com.selderel.termio.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import com.selderel.termio.ui.designsystem.tabHeaderBackdrop
import com.selderel.termio.ui.designsystem.tapOutsideToClearFocus

internal class MainScaffoldContent(
    private val modifier: Modifier,
    private val topContent: (@Composable () -> Unit)?,
    private val hideBottomBar: Boolean,
    private val trialDaysLeft: Int?,
    private val projectsBadge: Int,
    private val inboxBadge: Int,
    private val selected: MutableIntState,
    private val headerMaterialProgress: MutableFloatState,
    private val terminalContent: (@Composable (Modifier, String?) -> Unit)?,
    private val terminalDeepLinkPaneId: String?,
    private val projectsContent: (@Composable (Modifier, () -> Unit) -> Unit)?,
    private val boardContent: (@Composable (Modifier, () -> Unit) -> Unit)?,
    private val inboxContent: (@Composable (Modifier, () -> Unit, String?) -> Unit)?,
    private val inboxDeepLinkSlug: String?,
    private val settingsContent: (@Composable (Modifier) -> Unit)?,
    private val login: String,
    private val isPro: Boolean,
    private val onUpgrade: () -> Unit,
    private val onSignOut: () -> Unit,
) {
    @Composable
    fun Content() {
        Column(modifier = modifier.fillMaxSize().testTagId("main-scaffold")) {
            // A null topContent adds nothing, so the Scaffold starts at the top of the Column.
            topContent?.invoke()
            // weight(1f) lets the Scaffold take all the height left below topContent.
            Scaffold(
                modifier = Modifier.weight(1f),
        bottomBar = { MainScaffoldBottomBar(hideBottomBar, trialDaysLeft, projectsBadge, inboxBadge, selected) },
        containerColor = Color.Transparent,
    ) { padding ->
        val currentTab = TABS[selected.intValue]
        // selected.intValue must be a valid index into TABS for the lookup above.
        val focusManager = LocalFocusManager.current
        val tabStateHolder = rememberSaveableStateHolder()
        val tapOutsideModifier = Modifier.fillMaxSize().tapOutsideToClearFocus(focusManager)
        Box(tapOutsideModifier) {
            // Keying by the tab index gives each tab its own saved-state bucket, so
            // rememberSaveable values in one tab are not shared with another.
            tabStateHolder.SaveableStateProvider(selected.intValue) {
                MainScaffoldTabContent(
                    terminalContent,
                    padding,
                    terminalDeepLinkPaneId,
                    projectsContent,
                    boardContent,
                    inboxContent,
                    inboxDeepLinkSlug,
                    settingsContent,
                    login,
                    isPro,
                    onUpgrade,
                    onSignOut,
                    currentTab,
                    selected,
                )
            }
            // Drawn after the tab content in the same Box, so it sits on top; a progress of 0f
            // hides it, and tab 0 never shows it.
            if (selected.intValue != 0 && headerMaterialProgress.floatValue > 0f) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .windowInsetsTopHeight(WindowInsets.statusBars)
                        .tabHeaderBackdrop(headerMaterialProgress.floatValue),
                )
            }
        }
            }
        }
    }
}
