/*
 * Builds the main tabbed screen: a glass background that shows one of five tab contents, picked by
 * an integer index, above a glass bottom navigation bar. MainScaffold owns the selected index and
 * a header material progress value, publishes the progress through a composition local, and hands
 * everything to MainScaffoldContent. MainScaffoldTabContent and MainScaffoldBottomBar both take
 * the selection as a MutableIntState and write it directly. A nav-bar tap or a tab's back callback
 * changes the index, and the next recomposition swaps the content. The order of TABS, the branches
 * in MainScaffoldTabContent and the tag strings GlassNavBar matches for badges must stay in step,
 * and tabs with a null slot fall back to placeholders.
 */
package com.selderel.termio.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material.icons.filled.ViewAgenda
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selderel.termio.R
import com.selderel.termio.ui.designsystem.GlassBackground
import com.selderel.termio.ui.designsystem.LocalTabHeaderMaterialProgress
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.designsystem.glassSurface
import com.selderel.termio.ui.designsystem.isGlassChromeActive
import com.selderel.termio.ui.subscription.TrialBadge
import kotlin.collections.lastIndex
import androidx.compose.runtime.CompositionLocalProvider

/**
 * List position is the tab index: 0 terminal, 1 team, 2 board, 3 inbox, 4 settings.
 * MainScaffoldTabContent switches on these same numbers, and GlassNavBar picks badges by the third
 * value, which also becomes each cell's test tag. Reordering or retagging an entry needs matching
 * edits in both places.
 */
internal val TABS = listOf(
    TermioTab(R.string.nav_terminal, Icons.Filled.Terminal, "tab-terminal"),
    TermioTab(R.string.nav_team, Icons.Filled.Groups, "tab-projects"),
    TermioTab(R.string.nav_board, Icons.Filled.ViewAgenda, "tab-board"),
    TermioTab(R.string.nav_inbox, Icons.Filled.Inbox, "tab-inbox"),
    TermioTab(R.string.nav_settings, Icons.Filled.Settings, "tab-settings"),
)

/**
 * Height of the tab row alone; GlassNavBar adds the system navigation-bar inset beneath it.
 */
val BottomNavBarHeight = 56.dp

/**
 * Bottom space content must leave free of the bar: row height plus the navigation-bar inset. For
 * example, 56dp plus a 24dp inset gives 80dp, the same total height that GlassNavBar's padded row
 * takes.
 */
@Composable
fun bottomNavBarClearance(): Dp =
    BottomNavBarHeight + WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

/**
 * Hosts the tabbed main screen. selectedTab only seeds the first selection, and any later switch
 * from outside goes through requestedTab, which is acknowledged with onTabConsumed. Each content
 * slot may be null, in which case a placeholder is drawn. The badge counts, the trial days and
 * hideBottomBar feed the bottom bar, while the deep-link values are passed on to the terminal and
 * inbox slots.
 */
@Composable
fun MainScaffold(
    login: String,
    onSignOut: () -> Unit,
    modifier: Modifier = Modifier,
    selectedTab: Int = 0,
    projectsBadge: Int = 0,
    inboxBadge: Int = 0,
    trialDaysLeft: Int? = null,
    isPro: Boolean = false,
    onUpgrade: () -> Unit = {},
    requestedTab: Int? = null,
    onTabConsumed: () -> Unit = {},
    inboxDeepLinkSlug: String? = null,
    terminalDeepLinkPaneId: String? = null,
    hideBottomBar: Boolean = false,
    terminalContent: (@Composable (Modifier, String?) -> Unit)? = null,
    projectsContent: (@Composable (Modifier, () -> Unit) -> Unit)? = null,
    boardContent: (@Composable (Modifier, () -> Unit) -> Unit)? = null,
    inboxContent: (@Composable (Modifier, () -> Unit, String?) -> Unit)? = null,
    settingsContent: (@Composable (Modifier) -> Unit)? = null,
    topContent: (@Composable () -> Unit)? = null,
) {
    // remember has no key, so selectedTab is read only on first composition and later changes to
    // the argument are ignored. Clamping maps out-of-range values to the ends: 7 becomes 4
    // (settings) and -1 becomes 0.
    val selectedTabState = remember { mutableIntStateOf(selectedTab.coerceIn(0, TABS.lastIndex)) }
    // 顶栏材质进度：通过 LocalTabHeaderMaterialProgress 提供给各 tab 内容读取。
    val headerMaterialProgress = remember { mutableFloatStateOf(0f) }

    // Handle external tab navigation requests.
    LaunchedEffect(requestedTab) {
        // The effect is keyed on the value, so it only reruns when requestedTab changes. Asking
        // for the same index twice in a row works only if the caller resets it in between, for
        // example to null inside onTabConsumed. A null request does nothing.
        requestedTab?.let {
            selectedTabState.intValue = it.coerceIn(0, TABS.lastIndex)
            onTabConsumed()
        }
    }

    // 切换 tab 时重置为 0，避免新 tab 继承旧 tab 的值。
    LaunchedEffect(selectedTabState.intValue) {
        // The effect is keyed on the index, so it also runs once on first composition, where it
        // just writes the starting 0 again.
        headerMaterialProgress.floatValue = 0f
    }

    GlassBackground {
      // Wrapping MainScaffoldContent puts the progress local in scope for every tab slot and the
      // bar below.
      CompositionLocalProvider(
          LocalTabHeaderMaterialProgress provides headerMaterialProgress,
      ) {
        // The arguments are positional, so their order must match MainScaffoldContent's
        // parameters. Several neighbours share a type, such as projectsBadge and inboxBadge, or
        // projectsContent and boardContent, so swapping them would still compile.
        MainScaffoldContent(
            modifier, topContent, hideBottomBar, trialDaysLeft, projectsBadge, inboxBadge, selectedTabState,
            headerMaterialProgress, terminalContent, terminalDeepLinkPaneId, projectsContent, boardContent,
            inboxContent, inboxDeepLinkSlug, settingsContent, login, isPro, onUpgrade, onSignOut,
        ).Content()
      }
    }
}

/** The selected tab's content, or its placeholder while the tab's slot is null. */
@Composable
internal fun MainScaffoldTabContent(
    terminalContent: (@Composable (Modifier, String?) -> Unit)?,
    padding: PaddingValues,
    terminalDeepLinkPaneId: String?,
    projectsContent: (@Composable (Modifier, () -> Unit) -> Unit)?,
    boardContent: (@Composable (Modifier, () -> Unit) -> Unit)?,
    inboxContent: (@Composable (Modifier, () -> Unit, String?) -> Unit)?,
    inboxDeepLinkSlug: String?,
    settingsContent: (@Composable (Modifier) -> Unit)?,
    login: String,
    isPro: Boolean,
    onUpgrade: () -> Unit,
    onSignOut: () -> Unit,
    currentTab: TermioTab,
    selected: MutableIntState,
) {
    // Only the bottom padding is applied; top, start and end are ignored, and the tab fills the
    // rest of the area.
    val contentModifier = Modifier.fillMaxSize().padding(bottom = padding.calculateBottomPadding())
    // Any index above 3 lands in the settings branch, including 4, the last TABS position.
    when (selected.intValue) {
        0 -> if (terminalContent != null) {
            terminalContent(contentModifier, terminalDeepLinkPaneId)
        } else {
            TabPlaceholder(stringResource(R.string.nav_terminal), contentModifier)
        }
        1 -> if (projectsContent != null) {
            // The back callback selects the terminal tab by writing 0 straight into the state,
            // bypassing requestedTab and onTabConsumed.
            projectsContent(contentModifier) { selected.intValue = 0 }
        } else {
            TabPlaceholder(stringResource(R.string.nav_team), contentModifier)
        }
        2 -> if (boardContent != null) {
            boardContent(contentModifier) { selected.intValue = 0 }
        } else {
            TabPlaceholder(stringResource(R.string.nav_board), contentModifier)
        }
        3 -> if (inboxContent != null) {
            // Inbox is the only slot that gets both the back-to-terminal callback and a deep-link
            // value, the slug, passed on unchanged and null when absent.
            inboxContent(contentModifier, { selected.intValue = 0 }, inboxDeepLinkSlug)
        } else {
            TabPlaceholder(stringResource(R.string.nav_inbox), contentModifier)
        }
        else -> if (settingsContent != null) {
            settingsContent(contentModifier)
        } else {
            // Only the settings fallback receives the account data and callbacks; the other
            // fallbacks get only a title.
            SettingsPlaceholder(
                login = login,
                isPro = isPro,
                onUpgrade = onUpgrade,
                onSignOut = onSignOut,
                modifier = contentModifier,
            )
        }
    }
}

/** The bottom bar: the trial badge over the tab bar, left out while [hideBottomBar] is set. */
@Composable
internal fun MainScaffoldBottomBar(
    hideBottomBar: Boolean,
    trialDaysLeft: Int?,
    projectsBadge: Int,
    inboxBadge: Int,
    selected: MutableIntState,
) {
    // While hidden, nothing is emitted, so the trial badge disappears along with the tab bar.
    if (!hideBottomBar) {
      Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The trial badge sits centred directly above the bar, in the same column.
        TrialBadge(trialDaysLeft)
        GlassNavBar(
            tabs = TABS,
            selectedTab = selected.intValue,
            onTabSelect = { selected.intValue = it },
            projectsBadge = projectsBadge,
            inboxBadge = inboxBadge,
        )
      }
    }
}

/**
 * 玻璃底导航栏。
 *
 * 结构：0.5dp borderSoft 分隔线（在 bgElevated 底上作 drawBehind）+ 56dp Row，
 * 按 tab 平分；badge 为 statusErr 底色胶囊，超过 99 显示 "99+"。
 *
 * Label 单行且不换行（softWrap=false），选中态加粗。
 *
 * testTag 统一 `"tab-<slug>"`。
 */
@Composable
private fun GlassNavBar(
    tabs: List<TermioTab>,
    selectedTab: Int,
    onTabSelect: (Int) -> Unit,
    projectsBadge: Int,
    inboxBadge: Int,
) {
    // The tokens are read once here and then captured by the drawBehind lambda and the per-tab
    // colour targets. critDim holds statusErr, the badge fill colour.
    val borderSoft = TermioTokens.borderSoft
    val bgElevated = TermioTokens.bgElevated
    val accent = TermioTokens.accent
    val fgSecondary = TermioTokens.fgSecondary
    val fgInverse = TermioTokens.fgInverse
    val critDim = TermioTokens.statusErr

    // Order matters: the glass surface comes first, then a 97% opaque elevated fill, then the
    // hairline. The line is drawn after the fill, so it stays visible on top of it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .glassSurface()
            .background(bgElevated.copy(alpha = 0.97f))
            .drawBehind {
                // The stroke runs along y = 0 and is centred on that edge, so half of its 0.5dp
                // width falls outside the column's bounds.
                drawLine(
                    color = borderSoft,
                    start = Offset(0f, 0f),
                    end = Offset(size.width, 0f),
                    strokeWidth = 0.5.dp.toPx(),
                )
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // navigationBarsPadding comes before height, so 56dp is the inner height and the whole row
        // measures 56dp plus the inset. This matches bottomNavBarClearance.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .height(BottomNavBarHeight),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // The forEachIndexed index is both what onTabSelect receives and what is compared with
            // selectedTab, so a tab's list position is its selection value.
            tabs.forEachIndexed { index, tab ->
                val selected = index == selectedTab
                // 图标 / label 颜色随选中态 150ms 渐变。
                val iconTint by animateColorAsState(
                    targetValue = if (selected) accent else fgSecondary,
                    animationSpec = tween(durationMillis = 150),
                    label = "tab-tint-$index",
                )
                // Same target and timing as the icon tint; it is kept as a separate animation only
                // so each has its own label.
                val labelColor by animateColorAsState(
                    targetValue = if (selected) accent else fgSecondary,
                    animationSpec = tween(durationMillis = 150),
                    label = "tab-label-$index",
                )
                // The badge is chosen by tag string, so renaming "tab-projects" or "tab-inbox" in
                // TABS silently drops that badge. Every other tab gets 0.
                val badgeCount = when (tab.tag) {
                    "tab-projects" -> projectsBadge
                    "tab-inbox" -> inboxBadge
                    else -> 0
                }
                val labelText = stringResource(tab.labelRes)
                // weight(1f) splits the row equally, so each of the five cells takes a fifth of
                // the width. fillMaxSize makes the whole cell tappable, not just the icon.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxSize()
                        .clickable { onTabSelect(index) }
                        .testTagId(tab.tag),
                    contentAlignment = Alignment.Center,
                ) {
                    // 选中态背景：玻璃 chrome 激活时用 accent@30%，否则用 bgElevated；未选中透明。
                    val isGlass = isGlassChromeActive()
                    val selectedFill = if (selected) {
                        if (isGlass) accent.copy(alpha = 0.30f) else bgElevated
                    } else Color.Transparent
                    // The padding sits inside the clip and background, so the selection pill
                    // extends 6dp to the sides and 4dp above and below the icon and label.
                    androidx.compose.foundation.layout.Column(
                        modifier = Modifier
                            .clip(RoundedCornerShape(TermioRadius.md))
                            .background(selectedFill)
                            .padding(horizontal = 6.dp, vertical = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // TopEnd alignment lets the badge overlap the icon's top-right corner
                        // instead of taking up its own space.
                        Box(contentAlignment = Alignment.TopEnd) {
                            Icon(
                                imageVector = tab.icon,
                                contentDescription = labelText,
                                modifier = Modifier.size(24.dp),
                                tint = iconTint,
                            )
                            // Zero and negative counts show no badge at all.
                            if (badgeCount > 0) {
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(critDim)
                                        .padding(horizontal = 3.dp, vertical = 1.dp)
                                        .align(Alignment.TopEnd),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        text = if (badgeCount > 99) "99+" else "$badgeCount",
                                        maxLines = 1,
                                        style = TermioType.caption.copy(
                                            color = fgInverse,
                                            fontSize = 9.sp,
                                            fontWeight = FontWeight.SemiBold,
                                        ),
                                    )
                                }
                            }
                        }
                        // Label 强制单行，不换行。
                        Text(
                            text = labelText,
                            softWrap = false,
                            maxLines = 1,
                            style = TermioType.caption.copy(
                                color = labelColor,
                                fontSize = 11.sp,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            ),
                        )
                    }
                }
            }
        }
    }
}

/**
 * The fallback for a null slot. It applies fillMaxSize and the bgBase fill after the caller's
 * bottom padding. That bottom strip therefore stays unpainted, and whatever lies behind shows
 * through there.
 */
@Composable
private fun TabPlaceholder(title: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(TermioTokens.bgBase),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = title, style = TermioType.headingMd.copy(color = TermioTokens.fgPrimary))
        Spacer(Modifier.height(TermioSpacing.sm))
        Text(
            text = stringResource(R.string.coming_soon),
            style = TermioType.bodySm.copy(color = TermioTokens.fgSecondary),
        )
    }
}

/**
 * The fallback settings screen: a title, the signed-in login, an upgrade button and a sign-out
 * button, stacked and centred. It has the same fill and padding behaviour as TabPlaceholder.
 */
@Composable
private fun SettingsPlaceholder(
    login: String,
    isPro: Boolean,
    onUpgrade: () -> Unit,
    onSignOut: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(TermioTokens.bgBase),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.settings_title),
            style = TermioType.headingMd.copy(color = TermioTokens.fgPrimary),
        )
        Spacer(Modifier.height(TermioSpacing.sm))
        // login fills the argument of the signed_in_as format string.
        Text(
            text = stringResource(R.string.signed_in_as, login),
            style = TermioType.bodySm.copy(color = TermioTokens.fgSecondary),
        )
        Spacer(Modifier.height(TermioSpacing.xl))
        // onUpgrade fires on tap whatever isPro is; only the label text changes with it.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(TermioTokens.bgElevated)
                .clickable(onClick = onUpgrade)
                .padding(horizontal = TermioSpacing.lg, vertical = TermioSpacing.sm)
                .testTagId("settings-upgrade"),
        ) {
            Text(
                text = if (isPro) "Termio Pro — Active" else "Upgrade to Termio Pro",
                style = TermioType.bodySm.copy(color = TermioTokens.accent),
            )
        }
        Spacer(Modifier.height(TermioSpacing.md))
        // Styled like the upgrade button but with secondary text colour; it is tagged
        // "settings-signout" for tests.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(TermioTokens.bgElevated)
                .clickable(onClick = onSignOut)
                .padding(horizontal = TermioSpacing.lg, vertical = TermioSpacing.sm)
                .testTagId("settings-signout"),
        ) {
            Text(
                text = stringResource(R.string.settings_sign_out),
                style = TermioType.bodySm.copy(color = TermioTokens.fgSecondary),
            )
        }
    }
}
