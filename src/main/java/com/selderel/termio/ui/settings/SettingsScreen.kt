/*
 * Builds the Settings tab in Jetpack Compose. One remembered route value picks which page renders,
 * and each page's back, close and result lambdas write that value to move between pages. The root
 * list reads theme, latency, debug-mode and daemon flows from the stores, asks the relay api for
 * the newest Android build, and runs the latency service only while it is on screen.
 * SettingsSection, SettingsSectionCard, SettingRow and Divider lay out every group of rows.
 * ThemeSwatch and AppearancePicker write their choices back through ThemeStore, and sign-out
 * passes through a confirmation alert before the caller's onSignOut runs.
 */
package com.selderel.termio.ui.settings

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.i18n.AppLanguage
import com.selderel.termio.i18n.LanguageManager
import com.selderel.termio.network.RelayApi
import com.selderel.termio.network.RelayClient
import com.selderel.termio.store.AgentRootSyncStore
import com.selderel.termio.store.AppearanceMode
import com.selderel.termio.store.DaemonStore
import com.selderel.termio.store.DebugModeStore
import com.selderel.termio.store.LatencyStore
import com.selderel.termio.store.MessageCache
import com.selderel.termio.store.PaneAwaitingStore
import com.selderel.termio.store.RegionStore
import com.selderel.termio.store.SessionsStore
import com.selderel.termio.store.TargetGrantStore
import com.selderel.termio.store.Theme
import com.selderel.termio.store.ThemeStore
import com.selderel.termio.ui.designsystem.GlassBackground
import com.selderel.termio.ui.designsystem.LocalHazeState
import com.selderel.termio.ui.designsystem.TermioAlert
import com.selderel.termio.ui.designsystem.TermioIcon
import com.selderel.termio.ui.designsystem.TermioListDivider
import com.selderel.termio.ui.designsystem.TermioListRow
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioStatusDot
import com.selderel.termio.ui.designsystem.TermioStatusDotKind
import com.selderel.termio.ui.designsystem.TermioTabPage
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.designsystem.glassSurface
import com.selderel.termio.ui.designsystem.isGlassChromeActive
import com.selderel.termio.ui.pairing.PairMacScreen
import com.selderel.termio.ui.pairing.PairToken
import com.selderel.termio.ui.testTagId

/**
 * Settings tab. Shows the settings list and the pages reached from it (My Macs, local
 * servers, pairing, advanced, feedback, tips, language, routing) as nested routes, so
 * these flows share a single back-stack. [initialRoute] ("pairmac", "advanced" or
 * "routing") opens straight on that page.
 */
@Composable
fun SettingsScreen(
    login: String,
    isPro: Boolean,
    trialDaysLeft: Int? = null,
    onUpgrade: () -> Unit,
    client: RelayClient? = null,
    api: RelayApi? = client,
    themeStore: ThemeStore,
    regionStore: RegionStore,
    latencyStore: LatencyStore,
    languageManager: LanguageManager,
    daemonStore: DaemonStore,
    messageCache: MessageCache,
    sessionsStore: SessionsStore,
    paneAwaitingStore: PaneAwaitingStore,
    targetGrantStore: TargetGrantStore,
    advancedPrefs: SharedPreferences,
    /** Handed to the Advanced page for its debug-mode switch. */
    onDebugToggle: (Boolean) -> Unit = {},
    /** Handed to the Advanced page for its control-keys switch. */
    setShowTerminalControlKeys: (Boolean) -> Unit,
    agentRootSyncStore: com.selderel.termio.store.AgentRootSyncStore,
    debugModeStore: com.selderel.termio.store.DebugModeStore,
    actions: SettingsActions,
    installerUrl: String,
    /** Mints the pairing token shown by [PairMacScreen]. */
    generatePairToken: suspend () -> PairToken,
    claimQrPairToken: suspend (pairToken: String) -> Result<Boolean>,
    pairStatusCheck: (suspend (pairToken: String) -> String)? = null,
    onSignOut: () -> Unit,
    onDeleteAccount: () -> Unit,
    onLanguageChange: (AppLanguage) -> Unit,
    initialRoute: String? = null,
    modifier: Modifier = Modifier,
) {
    // The route lives in remember, so initialRoute is read only on first composition and later
    // changes to it do not move the page. For example, "advanced" opens Advanced, while null or
    // any unmatched string such as "Advanced" opens List.
    var route by remember {
        mutableStateOf(
            when (initialRoute) {
                "pairmac" -> SettingsRoute.PairMac
                "advanced" -> SettingsRoute.Advanced
                "routing" -> SettingsRoute.Routing
                else -> SettingsRoute.List
            }
        )
    }
    // True when PairMac was opened from the list's pair row, and false when it came from My Macs'
    // onClose. It decides where back leaves the pairing page. It starts false, so a screen opened
    // with initialRoute "pairmac" backs out to MyMacs, not List.
    var pairMacPushedFromGear by remember { mutableStateOf(false) }
    // This is a lambda rather than a value, so it reads pairMacPushedFromGear at the moment back
    // is pressed. The system back handler and PairMacScreen's onBack both call it, so the two back
    // paths agree.
    val closePairOrServerToMyMacs = {
        if (pairMacPushedFromGear) SettingsRoute.List else SettingsRoute.MyMacs
    }
    // Back from a nested page goes to its parent page; on the list itself the
    // system handles back.
    BackHandler(enabled = route !is SettingsRoute.List) {
        // Only PairMac and LocalServers have a parent other than List. Trace List → MyMacs →
        // LocalServers: the first back goes to MyMacs and the second goes to List, where the
        // handler turns off and the system takes over.
        route = when (route) {
            is SettingsRoute.PairMac -> closePairOrServerToMyMacs()
            is SettingsRoute.LocalServers -> SettingsRoute.MyMacs
            else -> SettingsRoute.List
        }
    }

    // Binding route to current lets the LocalServers branch smart-cast and read daemonId and
    // machineName from the route object.
    when (val current = route) {
        is SettingsRoute.List -> {
            // The path is appended to the region's resolved relay base on every composition, so a
            // region change yields the matching download location.
            val apkDownloadUrl =
                "${regionStore.resolvedRelayBaseUrl}/downloads/Termio-android.apk"
            SettingsList(
                login = login,
                isPro = isPro,
                trialDaysLeft = trialDaysLeft,
                daemonStore = daemonStore,
                onUpgrade = onUpgrade,
                themeStore = themeStore,
                latencyStore = latencyStore,
                languageManager = languageManager,
                debugModeStore = debugModeStore,
                api = api,
                apkDownloadUrl = apkDownloadUrl,
                privacyUrl = regionStore.privacyUrl,
                supportUrl = regionStore.supportUrl,
                onOpen = { route = it },
                // Pairing opened straight from the list returns to the list on back.
                onPairMacDirect = {
                    pairMacPushedFromGear = true
                    route = SettingsRoute.PairMac
                },
                onSignOut = onSignOut,
                modifier = modifier,
            )
        }
        is SettingsRoute.MyMacs -> {
            // onClose opens pairing with the flag cleared, so back from pairing returns here.
            // onResult carries the chosen daemon's id and name into a LocalServers route.
            MyMacsScreen(
                daemonStore = daemonStore,
                getMacClientUrl = regionStore.getMacClientUrl,
                onBack = { route = SettingsRoute.List },
                modifier = modifier,
                onClose = {
                    pairMacPushedFromGear = false
                    route = SettingsRoute.PairMac
                },
                onResult = { daemonId, machineName ->
                    route = SettingsRoute.LocalServers(daemonId, machineName)
                },
                api = api,
            )
        }
        is SettingsRoute.LocalServers -> {
            // This page receives the RelayClient itself (client), not the api parameter, and its
            // back always returns to MyMacs.
            LocalServersScreen(
                daemonId = current.daemonId,
                machineName = current.machineName,
                onBack = { route = SettingsRoute.MyMacs },
                modifier = modifier,
                relayClient = client,
                targetGrantStore = targetGrantStore,
            )
        }
        is SettingsRoute.PairMac -> {
            PairMacScreen(
                generateToken = generatePairToken,
                installerUrl = installerUrl,
                onBack = { route = closePairOrServerToMyMacs() },
                modifier = modifier,
                claimQrToken = claimQrPairToken,
                checkTokenStatus = pairStatusCheck,
            )
        }
        is SettingsRoute.Advanced -> AdvancedSettingsScreen(
            relayClient = client,
            store = daemonStore,
            themeStore = themeStore,
            regionStore = regionStore,
            messageCache = messageCache,
            actions = actions,
            prefs = advancedPrefs,
            agentRootSyncStore = agentRootSyncStore,
            debugModeStore = debugModeStore,
            onDeleteAccount = onDeleteAccount,
            onBack = { route = SettingsRoute.List },
            onChange = onDebugToggle,
            setShowTerminalControlKeys = setShowTerminalControlKeys,
            modifier = modifier,
        )
        is SettingsRoute.Feedback -> FeedbackScreen(
            onSubmit = actions.sendFeedback,
            onBack = { route = SettingsRoute.List },
            modifier = modifier,
        )
        is SettingsRoute.Tips -> TipsGuideScreen(onBack = { route = SettingsRoute.List }, modifier = modifier)
        is SettingsRoute.Language -> LanguagePickerScreen(
            languageManager = languageManager,
            onPick = onLanguageChange,
            onBack = { route = SettingsRoute.List },
            modifier = modifier,
        )
        is SettingsRoute.Routing -> RoutingSettingsScreen(
            relayClient = client,
            sessionsStore = sessionsStore,
            paneAwaitingStore = paneAwaitingStore,
            prefs = advancedPrefs,
            onBack = { route = SettingsRoute.List },
            modifier = modifier,
        )
    }
}

/**
 * Root page of the tab. It turns store flows into Compose state, so each row recomposes when its
 * store changes. Sub-pages are requested through onOpen, except pairing, which goes through
 * onPairMacDirect.
 */
@Composable
private fun SettingsList(
    login: String,
    isPro: Boolean,
    trialDaysLeft: Int?,
    daemonStore: DaemonStore,
    onUpgrade: () -> Unit,
    themeStore: ThemeStore,
    latencyStore: LatencyStore,
    languageManager: LanguageManager,
    debugModeStore: DebugModeStore,
    api: RelayApi? = null,
    apkDownloadUrl: String = "",
    privacyUrl: String,
    supportUrl: String,
    onOpen: (SettingsRoute) -> Unit,
    onPairMacDirect: () -> Unit,
    onSignOut: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The scope is tied to SettingsList's place in composition and is cancelled when the list
    // leaves it. It is handed to latencyStore.start below.
    val scope = rememberCoroutineScope()
    val selectedTheme by themeStore.theme.collectAsState()
    val appearance by themeStore.appearance.collectAsState()
    val showInHeader by latencyStore.showInHeader.collectAsState()
    val isUnlocked by debugModeStore.isUnlocked.collectAsState()
    // Whether the sign-out confirmation is showing.
    var confirmSignOut by remember { mutableStateOf(false) }

    // Newest Android build offered by the relay; null while unknown or without an api.
    val latestAndroidBuild by produceState<Int?>(null, api) {
        // produceState restarts whenever the api instance changes. With a null api the value stays
        // null, so no update section appears.
        value = api?.checkForUpdate("android")
    }
    // 221 is the build number of this app.
    val updateAvailable = latestAndroidBuild.let { it != null && it > 221 }
    // The initial value of false keeps the offline dot hidden until the daemon flow first emits.
    val isDaemonOffline by daemonStore.activeDaemonOfflineFlow.collectAsState(initial = false)

    // Start / stop the latency service while this list is on-screen.
    DisposableEffect(Unit) {
        // The Unit key runs this once per entry into composition. Opening any sub-page swaps
        // SettingsList out of the route switch, which disposes the effect and calls stop;
        // returning to the list starts the service again.
        latencyStore.start(scope)
        onDispose { latencyStore.stop() }
    }

    GlassBackground {
        TermioTabPage(
            modifier,
            { Text(text = stringResource(R.string.settings_title)) },
        ) {
            // The context is captured during composition because LocalContext cannot be read
            // inside the click lambdas that open external URLs.
            val context = LocalContext.current
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.sm),
                verticalArrangement = Arrangement.spacedBy(TermioSpacing.md),
            ) {
                // Account and plan
                SettingsSection(title = stringResource(R.string.settings_title)) {
                    SettingRow(title = login)
                    Divider()
                    // Pro takes priority over a trial. A trialDaysLeft of 0 still shows the trial
                    // caption with 0, and only null falls through to the free plan.
                    val planTitle = when {
                        isPro -> stringResource(R.string.billing_status_active)
                        trialDaysLeft != null -> stringResource(R.string.billing_status_caption_trial, trialDaysLeft)
                        else -> stringResource(R.string.my_macs_plan_free)
                    }
                    // For Pro users the row gets neither the upgrade label nor an onClick, so only
                    // non-Pro users reach onUpgrade from here.
                    SettingRow(
                        title = planTitle,
                        trailing = if (isPro) null else {
                            {
                                Text(
                                    text = stringResource(R.string.new_session_upgrade_cta),
                                    color = TermioTokens.accent,
                                )
                            }
                        },
                        onClick = if (isPro) null else onUpgrade,
                    )
                }

                // Macs
                SettingsSection(title = stringResource(R.string.settings_my_macs)) {
                    // The red status dot appears in the trailing slot only while the active
                    // daemon's offline flow reports true.
                    SettingRow(
                        title = stringResource(R.string.settings_my_macs),
                        chevron = true,
                        trailing = if (isDaemonOffline) {
                            { TermioStatusDot(TermioStatusDotKind.ERR) }
                        } else {
                            null
                        },
                        onClick = { onOpen(SettingsRoute.MyMacs) },
                    )
                    Divider()
                    // This row goes through onPairMacDirect rather than onOpen, so the
                    // back-to-list flag is set before the route changes.
                    SettingRow(
                        title = stringResource(R.string.settings_pair_mac),
                        chevron = true,
                        onClick = onPairMacDirect,
                    )
                    Divider()
                    SettingRow(
                        title = stringResource(R.string.settings_routing),
                        chevron = true,
                        onClick = { onOpen(SettingsRoute.Routing) },
                    )
                }

                // Appearance
                SettingsSection(title = stringResource(R.string.settings_theme)) {
                    Column(
                        modifier = Modifier.padding(TermioSpacing.sm),
                        verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
                    ) {
                        // The picker does not hold its own selection. The tapped mode goes to
                        // themeStore, and the highlight follows once the appearance flow emits it
                        // back.
                        AppearancePicker(mode = appearance, onSelect = { themeStore.setAppearance(it) })
                        Row(
                            modifier = Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
                        ) {
                            // One swatch is drawn per Theme entry, in enum order. The row scrolls
                            // horizontally because it can be wider than the card.
                            Theme.entries.forEach { t ->
                                ThemeSwatch(
                                    theme = t,
                                    selected = selectedTheme == t,
                                    onClick = { themeStore.setTheme(t) },
                                )
                            }
                        }
                    }
                }

                // General
                SettingsSection(title = stringResource(R.string.settings_language_section)) {
                    SettingRow(
                        title = stringResource(R.string.settings_language_section),
                        modifier = Modifier.testTagId("settings-language-row"),
                        chevron = true,
                        onClick = { onOpen(SettingsRoute.Language) },
                    )
                    Divider()
                    val latencyStatus by latencyStore.status.collectAsState()
                    // Tapping the row and flipping the switch both write setShowInHeader. The row
                    // flips the last collected value, so a tap changes false to true.
                    SettingRow(
                        title = stringResource(R.string.settings_latency_status),
                        modifier = Modifier.testTagId("settings-latency-status-row"),
                        onClick = { latencyStore.setShowInHeader(!showInHeader) },
                        trailing = {
                            TermioStatusDot(latencyDotKind(latencyStatus))
                            Switch(
                                checked = showInHeader,
                                onCheckedChange = { latencyStore.setShowInHeader(it) },
                            )
                        },
                    )
                    // The debug-mode switch shows only once debug mode is unlocked.
                    if (isUnlocked) {
                        Divider()
                        // This collects the same flow as isUnlocked. Switching it off sets
                        // unlocked to false, which removes this whole row on the next composition.
                        val debugEnabled by debugModeStore.isUnlocked.collectAsState()
                        SettingRow(
                            title = "Debug mode",
                            modifier = Modifier.testTagId("settings-debug-mode-toggle"),
                            onClick = { debugModeStore.setUnlocked(!debugEnabled) },
                            trailing = {
                                Switch(
                                    checked = debugEnabled,
                                    onCheckedChange = { debugModeStore.setUnlocked(it) },
                                )
                            },
                        )
                    }
                }

                // Update download, shown only when the relay offers a newer build.
                if (updateAvailable) {
                    // The ?: 0 only satisfies the non-null format argument, because
                    // updateAvailable already guarantees latestAndroidBuild is non-null inside
                    // this block.
                    SettingsSection(title = stringResource(R.string.settings_updates)) {
                        SettingRow(
                            title = stringResource(R.string.settings_update_available, latestAndroidBuild ?: 0),
                            tint = TermioTokens.accent,
                            chevron = true,
                            onClick = { openExternalUrl(context, apkDownloadUrl) },
                        )
                    }
                }

                // Resources
                SettingsSection(title = stringResource(R.string.settings_about)) {
                    SettingRow(
                        title = stringResource(R.string.settings_tips_guide),
                        modifier = Modifier.testTagId("settings-tips-guide"),
                        chevron = true,
                        onClick = { onOpen(SettingsRoute.Tips) },
                    )
                    Divider()
                    SettingRow(
                        title = stringResource(R.string.settings_feedback),
                        chevron = true,
                        onClick = { onOpen(SettingsRoute.Feedback) },
                    )
                    Divider()
                    SettingRow(
                        title = stringResource(R.string.settings_advanced),
                        chevron = true,
                        onClick = { onOpen(SettingsRoute.Advanced) },
                    )
                    Divider()
                    // Support and privacy pass the region-specific URLs to openExternalUrl instead
                    // of changing the route, so they carry no chevron.
                    SettingRow(
                        title = stringResource(R.string.settings_support),
                        modifier = Modifier.testTagId("settings-resources-support"),
                        onClick = { openExternalUrl(context, supportUrl) },
                    )
                    Divider()
                    SettingRow(
                        title = stringResource(R.string.settings_privacy),
                        modifier = Modifier.testTagId("settings-resources-privacy"),
                        onClick = { openExternalUrl(context, privacyUrl) },
                    )
                }

                // Sign out
                SettingsSection(title = stringResource(R.string.settings_danger_section)) {
                    // A tap only raises the confirmation alert below. onSignOut runs from the
                    // alert's confirm button.
                    SettingRow(
                        title = stringResource(R.string.settings_sign_out),
                        modifier = Modifier.testTagId("settings-sign-out"),
                        tint = TermioTokens.statusErr,
                        onClick = { confirmSignOut = true },
                    )
                }
            }
        }
    }
    // Sign-out confirmation; the sign-out itself is the caller's onSignOut.
    TermioAlert(
        title = stringResource(R.string.settings_sign_out_confirm_title),
        visible = confirmSignOut,
        onDismiss = { confirmSignOut = false },
        message = stringResource(R.string.settings_sign_out_confirm_msg),
        confirmLabel = stringResource(R.string.settings_sign_out),
        dismissLabel = "Stay signed in",
        onConfirm = onSignOut,
    )
}

/** Theme swatch: four colour dots in a bordered row, with the theme name under it. */
@Composable
internal fun ThemeSwatch(
    theme: Theme,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The token is read during composition and passed to border as a plain colour.
    val borderSoft = TermioTokens.borderSoft
    Column(
        modifier = Modifier
            .clickable(onClick = onClick)
            .testTagId("settings-theme-${theme.raw}"),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A selected swatch gets a 2dp border in its own theme's accent, while the others get a
        // 0.5dp borderSoft border.
        Row(
            modifier = Modifier
                .border(
                    if (selected) 2.dp else 0.5.dp,
                    if (selected) theme.accent else borderSoft,
                    RoundedCornerShape(TermioRadius.sm),
                )
                .padding(TermioSpacing.sm),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Only the first two dots come from the swatch's theme, one in the accent and one in
            // the accent at 35% alpha. fgPrimary and bgSunken come from the current tokens, so
            // those two dots look the same on every swatch.
            listOf(
                theme.accent,
                theme.accent.copy(alpha = 0.35f),
                TermioTokens.fgPrimary,
                TermioTokens.bgSunken,
            ).forEach { c ->
                Box(modifier = Modifier.size(14.dp).background(c, CircleShape))
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(
            text = theme.displayName,
            style = TermioType.caption.copy(
                color = if (selected) TermioTokens.fgPrimary else TermioTokens.fgMuted,
            ),
        )
    }
}

/**
 * In-app appearance picker — system / light / dark segmented control, with the
 * selected segment filled in the accent colour.
 */
@Composable
internal fun AppearancePicker(
    mode: AppearanceMode,
    onSelect: (AppearanceMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Tokens are read into locals during composition so the modifier chain and the per-segment
    // lambdas below can use them.
    val accent = TermioTokens.accent
    val fgInverse = TermioTokens.fgInverse
    val fgPrimary = TermioTokens.fgPrimary
    val bgElevated = TermioTokens.bgElevated
    val borderSoft = TermioTokens.borderSoft
    val hazeState = LocalHazeState.current

    // With glass chrome active the strip uses glassSurface over bgElevated, and otherwise a solid
    // bgElevated fill. The border and 4dp inner padding apply in both cases.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(TermioRadius.sm))
            .then(
                if (isGlassChromeActive()) {
                    Modifier.glassSurface(bgElevated)
                } else {
                    Modifier.background(bgElevated)
                },
            )
            .border(0.5.dp, borderSoft, RoundedCornerShape(TermioRadius.sm))
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // One segment is drawn per AppearanceMode entry. Each has weight 1f, so the three current
        // modes split the width into equal thirds.
        AppearanceMode.entries.forEach { m ->
            val selected = m == mode
            Box(
                modifier = Modifier
                    .weight(1f)
                    .defaultMinSize(minHeight = 36.dp)
                    .clip(RoundedCornerShape(TermioRadius.sm - 2.dp))
                    .background(if (selected) accent else Color.Transparent)
                    .clickable { onSelect(m) }
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = when (m) {
                        // This when is used as an expression over the enum, so it must be
                        // exhaustive. A new AppearanceMode entry will not compile until it gets a
                        // label here.
                        AppearanceMode.SYSTEM -> stringResource(R.string.appearance_system)
                        AppearanceMode.LIGHT -> stringResource(R.string.appearance_light)
                        AppearanceMode.DARK -> stringResource(R.string.appearance_dark)
                    },
                    style = TermioType.body.copy(
                        color = if (selected) fgInverse else fgPrimary,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    ),
                )
            }
        }
    }
}

/**
 * Map a [com.selderel.termio.store.LatencyStatus] to the status-dot kind:
 * GOOD/OK/SLOW become OK/WARN/ERR; UNKNOWN is the not-measured state and maps to PAUSE.
 */
internal fun latencyDotKind(status: com.selderel.termio.store.LatencyStatus): TermioStatusDotKind = when (status) {
    // This when is exhaustive over LatencyStatus, so adding a status fails to compile until it is
    // mapped here.
    com.selderel.termio.store.LatencyStatus.GOOD -> TermioStatusDotKind.OK
    com.selderel.termio.store.LatencyStatus.OK -> TermioStatusDotKind.WARN
    com.selderel.termio.store.LatencyStatus.SLOW -> TermioStatusDotKind.ERR
    com.selderel.termio.store.LatencyStatus.UNKNOWN -> TermioStatusDotKind.PAUSE
}

/** Caption-style label shown above a settings section. */
@Composable
fun SectionLabel(text: String) {
    // The 4dp start padding indents the label slightly from the card's left edge below it.
    Text(
        text = text,
        modifier = Modifier.padding(start = 4.dp),
        style = TermioType.caption.copy(
            color = TermioTokens.fgMuted,
            fontWeight = FontWeight.SemiBold,
        ),
    )
}

/**
 * The shared Settings-section container: a `bgElevated` card (glass surface when glass
 * chrome is active) with a hairline `borderSoft` outline.
 */
@Composable
fun SettingsSectionCard(content: @Composable () -> Unit) {
    // Both tokens are read during composition. The border colour is then captured by the
    // drawBehind lambda, which runs at draw time.
    val borderSoft = TermioTokens.borderSoft
    val bgElevated = TermioTokens.bgElevated
    val hazeState = LocalHazeState.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(TermioRadius.md))
            .then(
                if (isGlassChromeActive()) {
                    Modifier.glassSurface(bgElevated)
                } else {
                    Modifier.background(bgElevated)
                },
            )
            .drawBehind {
                drawRoundRect(
                    color = borderSoft,
                    cornerRadius = CornerRadius(TermioRadius.md.toPx()),
                    style = Stroke(width = 0.5.dp.toPx()),
                )
            },
    ) {
        // Rows passed in stack vertically with no spacing of their own. Callers put Divider
        // between rows to separate them.
        Column {
            content()
        }
    }
}

/**
 * SettingsSection stacks a SectionLabel above a SettingsSectionCard that holds the section's rows.
 */
@Composable
fun SettingsSection(title: String, content: @Composable () -> Unit) {
    // The section label sits close to its card with a small, fixed gap.
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        SectionLabel(text = title)
        SettingsSectionCard(content)
    }
}

/**
 * A settings list row with an optional leading icon, an optional trailing accessory and
 * an optional trailing chevron in `fgMuted` when `chevron = true`.
 */
@Composable
fun SettingRow(
    title: String,
    modifier: Modifier = Modifier,
    vector: ImageVector? = null,
    tint: Color = TermioTokens.fgPrimary,
    onClick: (() -> Unit)? = null,
    chevron: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The title colour comes from tint, which the list uses for the accent-coloured update row and
    // the red sign-out row.
    TermioListRow(
        modifier = modifier,
        icon = vector,
        primary = title,
        primaryColor = tint,
        onClick = onClick,
        trailing =
            if (chevron || trailing != null) {
                // The slot takes a single composable, so the optional accessory and the
                // chevron share a Row with the chevron last.
                {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(TermioSpacing.xs),
                    ) {
                        // When both are present, the caller's accessory comes first and the
                        // chevron sits at the far end.
                        trailing?.invoke()
                        if (chevron) {
                            Icon(
                                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                                contentDescription = null,
                                modifier = Modifier.size(TermioIcon.md),
                                tint = TermioTokens.fgMuted,
                            )
                        }
                    }
                }
            } else {
                // With no chevron and no accessory, TermioListRow receives a null trailing slot
                // instead of an empty Row.
                null
            },
    )
}

@Composable
fun Divider() {
    // Inside this package, Divider resolves to this wrapper, so every separator in the settings
    // cards is a TermioListDivider.
    TermioListDivider()
}
