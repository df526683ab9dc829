/*
 * Builds the settings tab as one vertically scrolling column that stacks titled groups in a fixed
 * order and passes each group only the data and callbacks it needs. Navigation leaves through
 * onOpen with a SettingsRoute, and theme and appearance choices go to themeStore. Values read here
 * with .value make this function recompose when they change. Other State holders are passed down
 * unread, so the reading happens in the group that uses them.
 */
package com.selderel.termio.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.selderel.termio.R
import com.selderel.termio.i18n.LanguageManager
import com.selderel.termio.store.AppearanceMode
import com.selderel.termio.store.DebugModeStore
import com.selderel.termio.store.LatencyStore
import com.selderel.termio.store.Theme
import com.selderel.termio.store.ThemeStore
import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.banners.OfflineModeBanner
import com.selderel.termio.ui.designsystem.TermioSpacing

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
    // verticalScroll comes before padding, so the gutter lies inside the scrolling area and moves
    // with the content; spacedBy puts an lg gap between every child, including each standalone
    // label and the card under it.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(
            horizontal = TermioSpacing.screenGutter,
            vertical = TermioSpacing.lg,
        ),
        verticalArrangement = Arrangement.spacedBy(TermioSpacing.lg),
    ) {
        // Reading daemonOffline.value here ties this whole column's recomposition to the offline
        // flag.
        OfflineModeBanner(daemonOffline = daemonOffline.value, relay = null)

        // Account.
        SettingsSection(stringResource(R.string.settings_account)) {
            // trialDaysLeft may be null and is passed on unchanged, together with isPro, for
            // accountContent to interpret.
            accountContent(
                trialDaysLeft = trialDaysLeft,
                isPro = isPro,
                onUpgrade = onUpgrade,
                login = login,
            )
        }

        // Macs.
        SettingsSection(stringResource(R.string.settings_macs)) {
            // This group receives both the direct pairing callback and the general onOpen
            // navigation callback.
            macsContent(onPairMacDirect = onPairMacDirect, onOpen = onOpen)
        }

        // Resources.
        SettingsSection(stringResource(R.string.settings_resources)) {
            resourcesContent(onOpen = onOpen)
        }

        // Language.
        SettingsSection(stringResource(R.string.settings_language)) {
            // languageManager is passed on whole, with no language value read at this level.
            languageContent(onOpen = onOpen, languageManager = languageManager)
        }

        // Built-in colour theme palette.
        SectionLabel(stringResource(R.string.settings_theme))
        // Theme and appearance use a separate label and card instead of SettingsSection, so each
        // one is a direct child of the column.
        SettingsSectionCard {
            // theme is handed over as State, so a theme change recomposes the card contents
            // without this function reading it.
            themeCardContent(themeStore = themeStore, theme = theme)
        }

        // Appearance mode picker.
        SectionLabel(stringResource(R.string.settings_appearance))
        // The picker shows appearance.value, and a choice goes only to themeStore.setAppearance.
        // The new selection therefore appears only once the appearance state reflects it.
        AppearancePicker(
            current = appearance.value,
            onChange = { themeStore.setAppearance(it) },
            modifier = Modifier.testTagId("settings-appearance-picker"),
        )

        // Connection.
        SettingsSection(stringResource(R.string.settings_connection)) {
            // latencyStore and the showLatency state are passed through together, unread at this
            // level.
            connectionContent(latencyStore = latencyStore, showLatency = showLatency)
        }

        // Feedback.
        SettingsSection(stringResource(R.string.settings_feedback)) {
            feedbackContent(onOpen = onOpen)
        }

        // Legal & About.
        SettingsSection(stringResource(R.string.settings_legal_about)) {
            // This group alone receives the debug store, the update flag and build, and the
            // download and legal URLs.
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

        // Sign-out has no heading. showSignOut is passed as MutableState so the child can set the
        // flag that this function's caller owns.
        SettingsSectionCard { signOutContent(showSignOut = showSignOut) }

        // Bottom spacing.
        Spacer(Modifier.height(TermioSpacing.sm))
    }
}
