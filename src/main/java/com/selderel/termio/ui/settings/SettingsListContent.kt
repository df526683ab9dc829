package com.selderel.termio.ui.settings

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import com.selderel.termio.R
import com.selderel.termio.i18n.AppLanguage
import com.selderel.termio.i18n.LanguageManager
import com.selderel.termio.store.AppearanceMode
import com.selderel.termio.store.DebugModeStore
import com.selderel.termio.store.LatencyStore
import com.selderel.termio.store.Theme
import com.selderel.termio.store.ThemeStore
import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.banners.OfflineModeBanner
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioStatusDot
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType

/**
 * Scrolling, sectioned content of the settings tab page: account, Macs, resources, language,
 * theme, appearance, connection, feedback, legal/about and sign-out.
 */
@Suppress("LongParameterList", "LongMethod", "CyclomaticComplexMethod")
@Composable
internal fun SettingsListContent(
    themeStore: ThemeStore,
    daemonOffline: State<Boolean>,
    trialDaysLeft: Int?,
    isPro: Boolean,
    onUpgrade: () -> Unit,
    login: String,
    onPairMacDirect: () -> Unit,
    onOpen: (SettingsRoute) -> Unit,
    languageManager: LanguageManager,
    theme: State<Theme>,
    appearance: State<AppearanceMode>,
    latencyStore: LatencyStore,
    showLatency: State<Boolean>,
    privacyUrl: String,
    supportUrl: String,
    debugModeStore: com.selderel.termio.store.DebugModeStore,
    updateAvailable: Boolean,
    latestAndroidBuild: State<Int>,
    apkDownloadUrl: String,
    debugUnlocked: State<Boolean>,
    showSignOut: MutableState<Boolean>,
) {
    // Padding follows verticalScroll, so the gutters sit inside the scrolled content and move with
    // it. spacedBy adds lg between every child, the banner included.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(
            horizontal = TermioSpacing.screenGutter,
            vertical = TermioSpacing.lg,
        ),
        verticalArrangement = Arrangement.spacedBy(TermioSpacing.lg),
    ) {
        // Reading daemonOffline.value here subscribes this whole function, so the list recomposes
        // when the offline flag changes.
        OfflineModeBanner(visible = daemonOffline.value, offlineSinceMs = null)

        // Account.
        SettingsSection(stringResource(R.string.settings_account)) {
            accountContent(
                trialDaysLeft = trialDaysLeft,
                isPro = isPro,
                onUpgrade = onUpgrade,
                login = login,
            )
        }

        // Macs.
        SettingsSection(stringResource(R.string.settings_macs)) {
            macsContent(onPairMacDirect = onPairMacDirect, onOpen = onOpen)
        }

        // Resources.
        SettingsSection(stringResource(R.string.settings_resources)) {
            resourcesContent(onOpen = onOpen)
        }

        // Language.
        SettingsSection(stringResource(R.string.settings_language)) {
            languageContent(onOpen = onOpen, languageManager = languageManager)
        }

        // Built-in colour theme palette.
        SectionLabel(stringResource(R.string.settings_theme))
        // Theme and appearance use a separate label and card instead of SettingsSection, and the
        // appearance picker below has no card at all.
        SettingsSectionCard {
            themeCardContent(themeStore = themeStore, theme = theme)
        }

        // Appearance mode picker.
        SectionLabel(stringResource(R.string.settings_appearance))
        // The picker shows appearance.value. onChange only calls themeStore.setAppearance, so the
        // selection moves only once that State updates.
        AppearancePicker(
            mode = appearance.value,
            onSelect = { themeStore.setAppearance(it) },
            modifier = Modifier.testTagId("settings-appearance-picker"),
        )

        // Connection.
        SettingsSection(stringResource(R.string.settings_connection)) {
            connectionContent(latencyStore = latencyStore, showLatency = showLatency)
        }

        // Feedback.
        SettingsSection(stringResource(R.string.settings_feedback)) {
            feedbackContent(onOpen = onOpen)
        }

        // Legal & About.
        SettingsSection(stringResource(R.string.settings_legal_about)) {
            // These States are passed unread, so only legalAboutContent reads them and recomposes
            // when they change.
            legalAboutContent(
                privacyUrl = privacyUrl,
                supportUrl = supportUrl,
                debugModeStore = debugModeStore,
                updateAvailable = updateAvailable,
                latestAndroidBuild = latestAndroidBuild,
                apkDownloadUrl = apkDownloadUrl,
                debugUnlocked = debugUnlocked,
            )
        }

        // Sign-out has no section label. The MutableState itself is passed so the card can write
        // to it.
        SettingsSectionCard { signOutContent(showSignOut = showSignOut) }

        // Bottom spacing.
        Spacer(Modifier.height(TermioSpacing.sm))
    }
}

// The sections above, each the rows of one card.

@Composable
internal fun accountContent(trialDaysLeft: Int?, isPro: Boolean, onUpgrade: () -> Unit, login: String) {
    SettingRow(title = login)
    Divider()
    // Pro takes precedence over a trial, and a trial over Free.
    val planTitle = when {
        isPro -> stringResource(R.string.billing_status_active)
        trialDaysLeft != null -> stringResource(R.string.billing_status_caption_trial, trialDaysLeft)
        else -> stringResource(R.string.my_macs_plan_free)
    }
    SettingRow(
        title = planTitle,
        trailing = if (isPro) null else {
            { Text(text = stringResource(R.string.new_session_upgrade_cta), color = TermioTokens.accent) }
        },
        onClick = if (isPro) null else onUpgrade,
    )
}

@Composable
internal fun macsContent(onPairMacDirect: () -> Unit, onOpen: (SettingsRoute) -> Unit) {
    SettingRow(title = stringResource(R.string.settings_my_macs), chevron = true, onClick = { onOpen(SettingsRoute.MyMacs) })
    Divider()
    SettingRow(title = stringResource(R.string.settings_pair_mac), chevron = true, onClick = onPairMacDirect)
    Divider()
    SettingRow(title = stringResource(R.string.settings_routing), chevron = true, onClick = { onOpen(SettingsRoute.Routing) })
}

@Composable
internal fun resourcesContent(onOpen: (SettingsRoute) -> Unit) {
    SettingRow(
        title = stringResource(R.string.settings_tips_guide),
        modifier = Modifier.testTagId("settings-tips-guide"),
        chevron = true,
        onClick = { onOpen(SettingsRoute.Tips) },
    )
    Divider()
    SettingRow(title = stringResource(R.string.settings_advanced), chevron = true, onClick = { onOpen(SettingsRoute.Advanced) })
}

@Composable
internal fun languageContent(onOpen: (SettingsRoute) -> Unit, languageManager: LanguageManager) {
    val current = languageManager.selected
    SettingRow(
        title = stringResource(R.string.settings_language_section),
        modifier = Modifier.testTagId("settings-language-row"),
        chevron = true,
        trailing = {
            Text(
                text = if (current == AppLanguage.SYSTEM) stringResource(R.string.language_system) else current.nativeName,
                style = TermioType.caption.copy(color = TermioTokens.fgMuted),
            )
        },
        onClick = { onOpen(SettingsRoute.Language) },
    )
}

@Composable
internal fun themeCardContent(themeStore: ThemeStore, theme: State<Theme>) {
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()).padding(TermioSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
    ) {
        Theme.entries.forEach { t ->
            ThemeSwatch(theme = t, selected = theme.value == t, onClick = { themeStore.setTheme(t) })
        }
    }
}

@Composable
internal fun connectionContent(latencyStore: LatencyStore, showLatency: State<Boolean>) {
    val latencyStatus by latencyStore.status.collectAsState()
    SettingRow(
        title = stringResource(R.string.settings_latency_status),
        modifier = Modifier.testTagId("settings-latency-status-row"),
        onClick = { latencyStore.setShowInHeader(!showLatency.value) },
        trailing = {
            TermioStatusDot(latencyDotKind(latencyStatus))
            Switch(checked = showLatency.value, onCheckedChange = { latencyStore.setShowInHeader(it) })
        },
    )
}

@Composable
internal fun feedbackContent(onOpen: (SettingsRoute) -> Unit) {
    SettingRow(title = stringResource(R.string.settings_feedback), chevron = true, onClick = { onOpen(SettingsRoute.Feedback) })
}

@Composable
internal fun legalAboutContent(
    privacyUrl: String,
    supportUrl: String,
    debugModeStore: DebugModeStore,
    updateAvailable: Boolean,
    latestAndroidBuild: State<Int>,
    apkDownloadUrl: String,
    debugUnlocked: State<Boolean>,
) {
    val context = LocalContext.current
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
    if (updateAvailable) {
        Divider()
        SettingRow(
            title = stringResource(R.string.settings_update_available, latestAndroidBuild.value),
            tint = TermioTokens.accent,
            chevron = true,
            onClick = { openExternalUrl(context, apkDownloadUrl) },
        )
    }
    // The debug-mode switch shows only once debug mode is unlocked.
    if (debugUnlocked.value) {
        Divider()
        SettingRow(
            title = "Debug mode",
            modifier = Modifier.testTagId("settings-debug-mode-toggle"),
            trailing = { Switch(checked = debugUnlocked.value, onCheckedChange = { debugModeStore.setUnlocked(it) }) },
        )
    }
}

@Composable
internal fun signOutContent(showSignOut: MutableState<Boolean>) {
    SettingRow(
        title = stringResource(R.string.settings_sign_out),
        modifier = Modifier.testTagId("settings-sign-out"),
        tint = TermioTokens.statusErr,
        onClick = { showSignOut.value = true },
    )
}
