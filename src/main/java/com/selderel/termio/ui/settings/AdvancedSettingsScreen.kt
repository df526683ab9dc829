/*
 * Builds the advanced settings screen as one scrolling Compose column of sectioned cards, followed
 * by two confirmation alerts. The screen reads its starting values from ThemeStore, RegionStore,
 * AgentRootSyncStore, DebugModeStore and the app's SharedPreferences. Some values stay live as
 * collected flows; others are copied once into remembered local state. Each control writes its
 * change back to its store or pref inside its own callback. While the screen is composed, a keyed
 * LaunchedEffect polls relay health into local state, and the relay and daemon rows render that
 * state. Below the screen sit small row, slider, thumbnail and segment-picker composables and
 * plain functions that turn a ConnectionHealth leg into status text and a status-dot kind.
 */
package com.selderel.termio.ui.settings

import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.selderel.termio.R
import com.selderel.termio.model.ConnectionHealth
import com.selderel.termio.network.RelayClient
import com.selderel.termio.store.AgentRootSyncStore
import com.selderel.termio.store.AskUserQuestionCardPrefs
import com.selderel.termio.store.ConnectionMode
import com.selderel.termio.store.DaemonStore
import com.selderel.termio.store.DebugModeStore
import com.selderel.termio.store.MessageCache
import com.selderel.termio.store.RegionStore
import com.selderel.termio.store.TerminalBackground
import com.selderel.termio.store.TerminalDisplayPrefs
import com.selderel.termio.store.ThemeStore
import com.selderel.termio.ui.designsystem.GlassBackground
import com.selderel.termio.ui.designsystem.TermioAlert
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioStatusDot
import com.selderel.termio.ui.designsystem.TermioStatusDotKind
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.designsystem.isGlassChromeActive
import com.selderel.termio.ui.image.rememberCameraCapture
import com.selderel.termio.ui.testTagId
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

// Keys in the app-level SharedPreferences. Terminal rendering prefs live in ThemeStore.
private const val KEY_BEGINNER_GUIDE = "beginnerGuideEnabled"
/**
 * When this key is unset, the focus toggle reads as on. The beginner-guide key above reads as off
 * when unset.
 */
private const val KEY_FOCUS_MAC = "focusMacOnSelect"
/**
 * Stored as an Int. The tweaks slider rounds its float before saving, so it writes only whole
 * numbers from 1 to 10.
 */
private const val KEY_HISTORY_LIMIT = "messageHistoryLimit"

/**
 * Settings screen for terminal display, backgrounds, agent root, tweaks, connection and account
 * actions. Each control writes its value through as it changes, without a separate save step.
 */
@Composable
fun AdvancedSettingsScreen(
    relayClient: RelayClient? = null,
    store: DaemonStore? = null,
    themeStore: ThemeStore,
    regionStore: RegionStore,
    messageCache: MessageCache,
    actions: SettingsActions,
    prefs: SharedPreferences,
    agentRootSyncStore: AgentRootSyncStore,
    debugModeStore: DebugModeStore,
    onDeleteAccount: () -> Unit,
    onBack: () -> Unit,
    onChange: (Boolean) -> Unit = {},
    /** Shows or hides the terminal's control keys through the app's live setting. */
    setShowTerminalControlKeys: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // This scope is tied to the screen's composition, so work launched on it, such as the
    // debug-mode write or the cache clear, is cancelled once the screen leaves composition.
    val scope = rememberCoroutineScope()
    // The debug switch is bound to this flow and not to a local copy. After a toggle, it moves
    // only when the store emits the new value.
    val isUnlocked by debugModeStore.isUnlocked.collectAsState()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Each collectAsState turns a ThemeStore flow into state. A store write made from a slider or
    // toggle therefore recomposes that row with whatever value the store now holds.
    val fontSize by themeStore.terminalFontSize.collectAsState()
    val fixedTerminalFontSize by themeStore.terminalFixedFontSize.collectAsState()
    val terminalHistoryLimit by themeStore.terminalHistoryLimit.collectAsState()
    val scrollSensitivity by themeStore.terminalScrollSensitivity.collectAsState()
    val edgeInset by themeStore.terminalEdgeInsetDp.collectAsState()
    val background by themeStore.terminalBackground.collectAsState()
    // A null path means no local wallpaper. In that case the preview, the terminal-background
    // sliders and the app-wide section are not composed.
    val wallpaperPath by themeStore.wallpaperPath.collectAsState()
    // Only used inside the preview's memory-cache key, so a changed revision forces a reload even
    // when the file path stays the same.
    val wallpaperRevision by themeStore.wallpaperRevision.collectAsState()
    // The string "none" marks the no-wallpaper choice. Any other non-null id is treated as an
    // asset path for the gallery thumbnail.
    val selectedGalleryId by themeStore.selectedGalleryId.collectAsState()
    val bgOpacity by themeStore.terminalBgOpacity.collectAsState()
    val bgBlurRadius by themeStore.terminalBgBlurRadius.collectAsState()
    val appWideEnabled by themeStore.applyBackgroundAppWide.collectAsState()
    val appWideOpacity by themeStore.appWideBgOpacity.collectAsState()
    val appWideBlurRadius by themeStore.appWideBgBlurRadius.collectAsState()

    // These values are read from the stores once per entry into composition. Later changes made
    // elsewhere are not picked up until the screen is composed again.
    var connectionMode by remember { mutableStateOf(regionStore.connectionMode) }
    // A null host shows as an empty field. The field's callback maps blank input back to null, so
    // the store never receives a blank host from here.
    var debugRelayHost by remember { mutableStateOf(regionStore.debugRelayHost ?: "") }
    // Stays null until the first poll finishes. Null health renders both legs as disconnected and
    // the quality text as disconnected.
    var connectionHealth by remember { mutableStateOf<ConnectionHealth?>(null) }
    // Serves only as a key for the polling effect. Bumping it cancels the running loop and starts
    // a new one, which reads health at once instead of waiting out the 10 s delay.
    var refreshToken by remember { mutableStateOf(0) }
    val agentRoot by agentRootSyncStore.agentRoot.collectAsState()
    // Keyed on Unit, so the refresh runs once each time the screen enters composition. The refresh
    // row below triggers it again on demand.
    LaunchedEffect(Unit) { agentRootSyncStore.refresh() }
    var focusMac by remember { mutableStateOf(prefs.getBoolean(KEY_FOCUS_MAC, true)) }
    var askUserQuestionCards by remember {
        mutableStateOf(AskUserQuestionCardPrefs.enabled(prefs))
    }
    var beginnerGuideEnabled by remember {
        mutableStateOf(prefs.getBoolean(KEY_BEGINNER_GUIDE, false))
    }
    // When no limit has been saved, 4 is shown.
    var messageHistoryLimit by remember { mutableStateOf(prefs.getInt(KEY_HISTORY_LIMIT, 4)) }
    // The local flags mirror the saved prefs. Each toggle updates the flag and writes the pref in
    // the same callback so the two stay in step.
    var showTerminalHeader by remember { mutableStateOf(TerminalDisplayPrefs.showTerminalHeader(prefs)) }
    var showTerminalControlKeys by remember { mutableStateOf(TerminalDisplayPrefs.showTerminalControlKeys(prefs)) }
    var scrollDiagnostics by remember { mutableStateOf(TerminalDisplayPrefs.scrollDiagnosticsEnabled(prefs)) }
    var fitWidth by remember { mutableStateOf(TerminalDisplayPrefs.fitWidthEnabled(prefs)) }
    // Kept as a MutableState object rather than only a delegate, so the same state can be handed
    // to ClearAndExportRows. The delegate on the next line reads and writes that same object.
    val clearHistoryState = remember { mutableStateOf(false) }
    var clearHistoryDialog by clearHistoryState
    // Passed as a MutableState to ClearAndExportRows. That function owns what goes into it and how
    // it is shown.
    val exportMsg = remember { mutableStateOf<String?>(null) }
    var deleteAccountDialog by remember { mutableStateOf(false) }
    // Holds the last agent root copied to the clipboard. Null hides the caption line, and the
    // value persists until the screen leaves composition.
    var copiedText by remember { mutableStateOf<String?>(null) }

    // The picked image is read fully and stored as the terminal wallpaper.
    val pickPhoto =
        rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
            if (uri != null) {
                // A failed open or read, or a null stream, leaves the current wallpaper unchanged.
                // The whole image is read into memory before it is handed to the store.
                val bytes = runCatching {
                    // openInputStream can return null for an unreadable Uri, which the safe call
                    // turns into null bytes. The use block closes the stream even when readBytes
                    // throws.
                    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                }.getOrNull()
                if (bytes != null) {
                    // Only non-null bytes reach the store. An empty file still yields an empty
                    // array, and that array is passed on.
                    themeStore.setWallpaper(bytes)
                }
            }
        }
    // Same handling as the picker: on a read failure the wallpaper is kept, and a successful
    // capture replaces it.
    val takePhoto = rememberCameraCapture { uri: Uri ->
        val bytes = runCatching {
            // Same read path as the gallery picker: null stream or exception gives null, and the
            // stream is closed by use either way.
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }.getOrNull()
        if (bytes != null) {
            themeStore.setWallpaper(bytes)
        }
    }

    // Theme token colours are read once per composition and passed down to rows as plain Color
    // values.
    val accent = TermioTokens.accent()
    val fgPrimary = TermioTokens.fgPrimary()
    val fgSecondary = TermioTokens.fgSecondary()
    val fgMuted = TermioTokens.fgMuted()
    TermioTokens.fgInverse()
    TermioTokens.bgElevated()
    val bgSunken = TermioTokens.bgSunken()
    val borderSoft = TermioTokens.borderSoft()
    // Used for the delete-account text and handed to ClearAndExportRows for its own styling.
    val statusErr = TermioTokens.statusErr()

    // Polls relay/daemon health every 10 s; a manual refresh restarts the loop.
    LaunchedEffect(refreshToken, relayClient) {
        // isActive is checked at the top of each pass. Cancellation is also seen at the delay, so
        // a restart or leaving the screen ends the loop within one cycle.
        while (isActive) {
            // With a null client both calls short-circuit, so connectionHealth becomes null on
            // every pass and the rows keep showing disconnected.
            relayClient?.pingConnection()
            // A throwing connectionHealth() is shown as null health, the same as disconnected,
            // rather than keeping the previous reading.
            connectionHealth = runCatching { relayClient?.connectionHealth() }.getOrNull()
            // The first reading is taken as soon as the effect starts. Later readings follow every
            // 10 s.
            delay(10_000L)
        }
    }

    // The two alerts are declared after this block, outside GlassBackground, and are driven only
    // by their visible flags.
    GlassBackground {
        // While this screen is composed, the system back gesture calls onBack instead of the
        // default back handling.
        BackHandler(onBack = onBack)
        // The caller's modifier is applied first, then width, scrolling and padding, so a caller
        // can size or offset the whole column.
        Column(
            modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // --- TERMINAL ---
            SectionHeader(stringResource(R.string.adv_section_terminal))
            // Terminal card: every row here writes its change immediately. The sliders and the
            // fixed-size switch read from ThemeStore, and the other toggles read from local flags
            // backed by prefs.
            CardGroup {
                // The font slider snaps to whole points, and its label rounds the float, e.g. 12.6
                // shows "13pt". After each store write, the sync store is given the value read
                // back from ThemeStore, not the raw slider value.
                WallpaperSliderRow(
                    title = stringResource(R.string.adv_terminal_font_size),
                    valueText = "${fontSize.roundToInt()}pt",
                    value = fontSize,
                    range = 8f..18f,
                    steps = 9, // 8..18 inclusive = 11 stops, 9 between
                    activeTrackColor = accent,
                    labelColorArg = fgSecondary,
                    onValueChange = {
                        themeStore.setTerminalFontSize(it)
                        agentRootSyncStore.fontSizeChanged(themeStore.terminalFontSize.value)
                    },
                    accessibilityTag = "adv_terminal_font_size",
                )
                RowDivider()
                // Fit width is kept as a local flag plus a pref. The flag changes first so the
                // switch moves in the same frame as the write.
                ToggleRow(
                    title = stringResource(R.string.adv_terminal_fit_width),
                    checked = fitWidth,
                    onChange = {
                        fitWidth = it
                        TerminalDisplayPrefs.setFitWidthEnabled(prefs, it)
                    },
                )
                RowDivider()
                // This switch has no local copy and follows the store's flow directly, so it
                // reflects the saved value even after changes made elsewhere.
                ToggleRow(
                    title = stringResource(R.string.adv_terminal_fixed_font_size),
                    checked = fixedTerminalFontSize,
                    onChange = { themeStore.setTerminalFixedFontSize(it) },
                )
                RowDivider()
                ToggleRow(
                    title = stringResource(R.string.adv_terminal_show_header),
                    checked = showTerminalHeader,
                    onChange = {
                        showTerminalHeader = it
                        TerminalDisplayPrefs.setShowTerminalHeader(prefs, it)
                    },
                )
                RowDivider()
                // Unlike the other toggles, this one writes no pref here. The new value goes to
                // the caller's setShowTerminalControlKeys, while the local flag only drives the
                // switch.
                ToggleRow(
                    title = stringResource(R.string.adv_terminal_show_control_keys),
                    checked = showTerminalControlKeys,
                    onChange = {
                        showTerminalControlKeys = it
                        setShowTerminalControlKeys(it)
                    },
                )
                RowDivider()
                // Read-only: the terminal history limit is shown as a number and cannot be changed
                // from this screen.
                SettingRow(stringResource(R.string.adv_terminal_history_limit)) {
                    Text(
                        text = terminalHistoryLimit.toString(),
                        style = TermioType.caption.copy(color = fgMuted),
                    )
                }
                RowDivider()
                // The label prints the raw float, so a value of 3 shows "3.0x". Five stops from 1
                // to 5 keep the value whole.
                WallpaperSliderRow(
                    title = stringResource(R.string.adv_terminal_scroll_sensitivity),
                    valueText = "${scrollSensitivity}x",
                    value = scrollSensitivity,
                    range = 1f..5f,
                    steps = 3, // 1..5 inclusive = 5 stops, 3 between
                    activeTrackColor = accent,
                    labelColorArg = fgSecondary,
                    onValueChange = { themeStore.setTerminalScrollSensitivity(it) },
                    accessibilityTag = "adv_terminal_scroll_sensitivity",
                )
                RowDivider()
                // The store holds an Int, so the slider float is rounded before writing, e.g. 4.6
                // becomes 5. The label shows the stored Int.
                WallpaperSliderRow(
                    title = stringResource(R.string.adv_terminal_edge_insets),
                    valueText = "${edgeInset}dp",
                    value = edgeInset.toFloat(),
                    range = 0f..12f,
                    steps = 11, // 0..12 inclusive = 13 stops, 11 between
                    activeTrackColor = accent,
                    labelColorArg = fgSecondary,
                    onValueChange = { themeStore.setTerminalEdgeInsetDp(it.roundToInt()) },
                    accessibilityTag = "adv_terminal_edge_insets",
                )
                RowDivider()
                // Scroll diagnostics follows the same flag-then-pref pattern as the other local
                // toggles.
                ToggleRow(
                    title = stringResource(R.string.adv_terminal_scroll_diagnostics),
                    checked = scrollDiagnostics,
                    onChange = {
                        scrollDiagnostics = it
                        TerminalDisplayPrefs.setScrollDiagnosticsEnabled(prefs, it)
                    },
                )
            }

            SectionHeader(stringResource(R.string.adv_terminal_custom_bg))
            // indexOf returns -1 when the current background is not one of the picker cases. No
            // segment is highlighted then, but tapping one still sets that case.
            TermioSegmentPicker(
                options = TerminalBackground.pickerCases.map { it.label },
                selectedIndex = TerminalBackground.pickerCases.indexOf(background),
                onSelect = { themeStore.setTerminalBackground(TerminalBackground.pickerCases[it]) },
            )

            // --- LOCAL WALLPAPER ---
            run {
                // The run block only groups the wallpaper UI; it returns nothing that is used.
                SectionHeader(stringResource(R.string.adv_wallpaper_local))
                CardGroup {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The no-wallpaper thumbnail is selected only when the gallery id is
                        // exactly "none". Tapping it clears the wallpaper through the store.
                        WallpaperGalleryThumbnail(
                            imagePath = null,
                            label = stringResource(R.string.adv_wallpaper_none),
                            selected = selectedGalleryId == "none",
                            onClick = { themeStore.clearWallpaper() },
                        )
                        // "none" marks the no-wallpaper choice. Any other id is used as a path
                        // under the app's assets and shown as an always-selected thumbnail whose
                        // click does nothing.
                        val galleryPath = selectedGalleryId?.takeIf { it != "none" }
                        // With a null id or "none", no gallery thumbnail is drawn, and only the
                        // none option remains in the row.
                        if (galleryPath != null) {
                            WallpaperGalleryThumbnail(
                                imagePath = galleryPath,
                                label = stringResource(R.string.adv_wallpaper_gallery_label),
                                selected = true,
                                onClick = {},
                            )
                        }
                    }
                    // Copied to a local val so the null check can smart-cast; the delegated state
                    // property cannot be smart-cast directly.
                    val currentWallpaper = wallpaperPath
                    if (currentWallpaper != null) {
                        RowDivider()
                        // The revision is part of the cache key so a replaced file is reloaded.
                        AsyncImage(
                            model = ImageRequest.Builder(context)
                                .data(File(currentWallpaper))
                                .memoryCacheKey("$currentWallpaper#$wallpaperRevision")
                                .build(),
                            contentDescription = stringResource(R.string.adv_wallpaper_local),
                            modifier = Modifier
                                .padding(12.dp)
                                .fillMaxWidth()
                                .height(96.dp)
                                .clip(RoundedCornerShape(TermioRadius.sm))
                                .background(bgSunken)
                                .border(1.dp, borderSoft, RoundedCornerShape(TermioRadius.sm)),
                        )
                    }
                    RowDivider()
                    // Opens the system photo picker restricted to images. The result arrives in
                    // pickPhoto's callback, where a cancel gives a null Uri and changes nothing.
                    PickerRow(
                        title = stringResource(R.string.adv_wallpaper_replace),
                        value = stringResource(R.string.adv_wallpaper_replace_value),
                        onClick = {
                            pickPhoto.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                            )
                        },
                    )
                    RowDivider()
                    // Starts the camera capture set up earlier. Its callback receives the Uri and
                    // stores the bytes as the wallpaper.
                    PickerRow(
                        title = stringResource(R.string.adv_wallpaper_take_photo),
                        value = stringResource(R.string.adv_wallpaper_take_photo_value),
                        onClick = { takePhoto.launch() },
                    )
                }
            }

            // Terminal-background sliders apply to the wallpaper, so they appear only while a
            // wallpaper path exists.
            if (wallpaperPath != null) {
                SectionHeader(stringResource(R.string.adv_section_terminal_bg))
                CardGroup {
                    // Fifteen steps over 0.2 to 1 give 17 stops 0.05 apart: 0.2, 0.25, and so on
                    // up to 1.0. The label comes from opacityValueText.
                    WallpaperSliderRow(
                        title = stringResource(R.string.adv_slider_opacity_text_title),
                        valueText = opacityValueText(bgOpacity),
                        value = bgOpacity,
                        range = 0.2f..1f,
                        steps = 15,
                        activeTrackColor = accent,
                        labelColorArg = fgSecondary,
                        onValueChange = { themeStore.setTerminalBgOpacity(it) },
                        accessibilityTag = "terminal_bg_opacity",
                        onValueChangeFinished = null,
                    )
                    RowDivider()
                    // Nineteen steps over 0 to 20 give 21 whole-number stops. The label rounds the
                    // float, so 7.0 shows "7".
                    WallpaperSliderRow(
                        title = stringResource(R.string.adv_slider_blur_title),
                        valueText = "${bgBlurRadius.roundToInt()}",
                        value = bgBlurRadius,
                        range = 0f..20f,
                        steps = 19,
                        activeTrackColor = accent,
                        labelColorArg = fgSecondary,
                        onValueChange = { themeStore.setTerminalBgBlurRadius(it) },
                        accessibilityTag = "terminal_bg_blur",
                        onValueChangeFinished = null,
                    )
                }
            }

            // --- APP-WIDE BACKGROUND (shown while a wallpaper is set) ---
            if (wallpaperPath != null) {
                SectionHeader(stringResource(R.string.adv_section_app_wide_bg))
                CardGroup {
                    // The switch follows the store flow directly, with no local copy.
                    ToggleRow(
                        title = stringResource(R.string.adv_app_wide_bg_apply),
                        checked = appWideEnabled,
                        onChange = { themeStore.setApplyBackgroundAppWide(it) },
                    )
                    // Slider rows render only when the app-wide background is on.
                    if (appWideEnabled) {
                        RowDivider()
                        // Same 0.05-step opacity range as the terminal slider, but it writes the
                        // app-wide value.
                        WallpaperSliderRow(
                            title = stringResource(R.string.adv_slider_opacity_card_title),
                            valueText = opacityValueText(appWideOpacity),
                            value = appWideOpacity,
                            range = 0.2f..1f,
                            steps = 15,
                            activeTrackColor = accent,
                            labelColorArg = fgSecondary,
                            onValueChange = { themeStore.setAppWideBgOpacity(it) },
                            accessibilityTag = "app_wide_bg_opacity",
                            onValueChangeFinished = null,
                        )
                        RowDivider()
                        // Same 21-stop blur range as the terminal blur slider, written to the
                        // app-wide radius.
                        WallpaperSliderRow(
                            title = stringResource(R.string.adv_slider_blur_title),
                            valueText = "${appWideBlurRadius.roundToInt()}",
                            value = appWideBlurRadius,
                            range = 0f..20f,
                            steps = 19,
                            activeTrackColor = accent,
                            labelColorArg = fgSecondary,
                            onValueChange = { themeStore.setAppWideBgBlurRadius(it) },
                            accessibilityTag = "app_wide_bg_blur",
                            onValueChangeFinished = null,
                        )
                    }
                }
            }

            // --- AGENT ROOT SYNC ---
            SectionHeader(stringResource(R.string.adv_section_agent_root))
            CardGroup {
                // When a root is set, a tap copies it to the clipboard and records it for the
                // caption below. When unset, the placeholder is shown and a tap does nothing.
                PickerRow(
                    title = stringResource(R.string.adv_agent_root_title),
                    value = agentRoot ?: stringResource(R.string.adv_agent_root_unset),
                    onClick = {
                        agentRoot?.let {
                            clipboard.setText(AnnotatedString(it))
                            copiedText = it
                        }
                    },
                )
                RowDivider()
                // Asks the sync store to refresh. The displayed root updates when its agentRoot
                // flow emits.
                PickerRow(
                    title = stringResource(R.string.adv_agent_root_browser),
                    value = "",
                    onClick = { agentRootSyncStore.refresh() },
                )
                // Shows the most recently copied root under the rows. It is not cleared after a
                // delay.
                copiedText?.let { text ->
                    Text(
                        text = text,
                        style = TermioType.caption.copy(color = fgMuted),
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                }
            }

            // --- TWEAKS ---
            SectionHeader(stringResource(R.string.adv_section_tweaks))
            CardGroup {
                // Local flag plus a direct prefs write under KEY_FOCUS_MAC. prefs.edit from
                // core-ktx applies asynchronously by default.
                ToggleRow(
                    title = stringResource(R.string.adv_focus_on_select),
                    checked = focusMac,
                    onChange = {
                        focusMac = it
                        prefs.edit { putBoolean(KEY_FOCUS_MAC, it) }
                    },
                )
                RowDivider()
                // Read and written through AskUserQuestionCardPrefs, so this screen does not know
                // the underlying key.
                ToggleRow(
                    title = stringResource(R.string.adv_ask_user_question_cards),
                    checked = askUserQuestionCards,
                    onChange = {
                        askUserQuestionCards = it
                        AskUserQuestionCardPrefs.setEnabled(prefs, it)
                    },
                )
                RowDivider()
                // Written under KEY_BEGINNER_GUIDE; it reads as off when nothing has been saved.
                ToggleRow(
                    title = stringResource(R.string.adv_beginner_guide),
                    checked = beginnerGuideEnabled,
                    onChange = {
                        beginnerGuideEnabled = it
                        prefs.edit { putBoolean(KEY_BEGINNER_GUIDE, it) }
                    },
                )
                RowDivider()
                // Eight steps over 1 to 10 give ten whole stops. Each change is rounded, e.g. 3.4
                // becomes 3, then stored locally and in prefs during the drag, not only when it
                // ends.
                WallpaperSliderRow(
                    title = stringResource(R.string.beginner_setting_history),
                    valueText = "$messageHistoryLimit",
                    value = messageHistoryLimit.toFloat(),
                    range = 1f..10f,
                    steps = 8,
                    activeTrackColor = accent,
                    labelColorArg = fgSecondary,
                    onValueChange = {
                        val next = it.roundToInt()
                        messageHistoryLimit = next
                        prefs.edit { putInt(KEY_HISTORY_LIMIT, next) }
                    },
                    accessibilityTag = "message_history_limit",
                )
                RowDivider()
                // The relay row uses legA. Its secondary text is the host of the resolved base
                // URL; an empty host becomes "—", and ConnectionLegRow then hides the line.
                ConnectionLegRow(
                    title = stringResource(R.string.connection_health_relay),
                    leg = connectionHealth?.legA,
                    secondary = hostOf(regionStore.resolvedRelayBaseUrl).ifEmpty { "—" },
                    primaryColor = fgPrimary,
                    secondaryColor = fgSecondary,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                )
                RowDivider()
                // The daemon row uses legB, with machine name and relay host built by
                // daemonLegSecondary.
                ConnectionLegRow(
                    title = stringResource(R.string.connection_health_daemon),
                    leg = connectionHealth?.legB,
                    secondary = daemonLegSecondary(connectionHealth?.legB),
                    primaryColor = fgPrimary,
                    secondaryColor = fgSecondary,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                )
                RowDivider()
                // The quality label looks only at the relay leg, legA. The daemon leg does not
                // affect it.
                SettingRow(stringResource(R.string.adv_connection_health)) {
                    Text(
                        text = connectionQualityText(connectionHealth?.legA),
                        style = TermioType.caption.copy(color = fgMuted),
                    )
                }
                RowDivider()
                // Bumping the token restarts the polling effect, which pings and reads health
                // immediately.
                PickerRow(
                    title = stringResource(R.string.adv_refresh_health),
                    value = "",
                    onClick = { refreshToken += 1 },
                )
            }

            // --- DEBUG MODE ---
            SectionHeader(stringResource(R.string.adv_section_debug))
            CardGroup {
                // The store write runs in a coroutine, and the caller's onChange is called right
                // away with the new value, without waiting for that write.
                ToggleRow(
                    title = stringResource(R.string.adv_debug_mode),
                    checked = isUnlocked,
                    onChange = { enabled ->
                        scope.launch { debugModeStore.setUnlocked(enabled) }
                        onChange(enabled)
                    },
                )
            }

            // --- LOCAL CACHE ---
            SectionHeader(stringResource(R.string.adv_section_cache))
            CardGroup {
                // Clearing the cache asks for confirmation first; this tap only opens the dialog.
                PickerRow(
                    title = stringResource(R.string.adv_clear_cache),
                    value = "",
                    onClick = { clearHistoryDialog = true },
                )
                RowDivider()
                // Wipe runs immediately through the actions, with no confirmation.
                PickerRow(
                    title = stringResource(R.string.adv_wipe_local_store),
                    value = "",
                    onClick = { actions.wipeLocalStore() },
                )
                RowDivider()
                // The shared dialog state and export message are passed in, so rows inside can
                // open the same clear dialog and set the export text.
                ClearAndExportRows(statusErr, actions, scope, context, clipboard, clearHistoryState, exportMsg, fgMuted)
            }

            // --- CONNECTION MODE ---
            SectionHeader(stringResource(R.string.adv_section_connection_mode))
            CardGroup {
                // Each tap moves to the next enum constant and wraps from the last back to the
                // first. The choice is saved to RegionStore, and health polling restarts so the
                // new mode is measured at once.
                PickerRow(
                    title = stringResource(R.string.adv_connection_mode),
                    value = connectionMode.name,
                    onClick = {
                        val modes = ConnectionMode.values()
                        connectionMode = modes[(connectionMode.ordinal + 1) % modes.size]
                        regionStore.connectionMode = connectionMode
                        refreshToken += 1
                    },
                )
                RowDivider()
                // Every keystroke is written straight to RegionStore. A blank value is saved as
                // null, while the field keeps the typed text.
                OutlinedTextField(
                    value = debugRelayHost,
                    onValueChange = {
                        debugRelayHost = it
                        regionStore.debugRelayHost = it.ifBlank { null }
                    },
                    label = { Text(stringResource(R.string.adv_debug_relay_host)) },
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                )
            }

            // --- RELAY ---
            SectionHeader(stringResource(R.string.adv_section_relay))
            CardGroup {
                // Read-only row: the resolved URL is read from the store when the screen
                // recomposes and is not observed, and the click does nothing.
                PickerRow(
                    title = stringResource(R.string.adv_relay_base_url),
                    value = regionStore.resolvedRelayBaseUrl,
                    onClick = {},
                )
            }

            // --- DESTRUCTIVE ---
            SectionHeader(stringResource(R.string.adv_section_destructive))
            CardGroup {
                // Tapping the text only opens the confirmation; the account is deleted from the
                // dialog's confirm action.
                Text(
                    text = stringResource(R.string.delete_account),
                    style = TermioType.bodySm.copy(color = statusErr),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { deleteAccountDialog = true }
                        .padding(12.dp),
                )
            }
        }
    }

    // This alert's confirm launches the cache clear on the screen's scope. Its dismiss resets the
    // flag that is shared with ClearAndExportRows.
    TermioAlert(
        title = stringResource(R.string.adv_clear_confirm_title),
        visible = clearHistoryDialog,
        onDismiss = { clearHistoryDialog = false },
        message = stringResource(R.string.adv_clear_confirm_msg),
        confirmLabel = stringResource(R.string.action_clear),
        dismissLabel = "Keep local message history",
        onConfirm = {
            // Drops the cached message rows.
            scope.launch {
                // Runs as a coroutine, so leaving the screen cancels a clear that is still in
                // progress.
                clearMessageCache(messageCache)
            }
        },
    )

    // Confirm hands control to the caller's onDeleteAccount; the screen performs no deletion
    // itself.
    TermioAlert(
        title = stringResource(R.string.delete_account_confirm_title),
        visible = deleteAccountDialog,
        onDismiss = { deleteAccountDialog = false },
        message = stringResource(R.string.delete_account_confirm_msg),
        confirmLabel = stringResource(R.string.delete_account),
        dismissLabel = "Keep account",
        onConfirm = onDeleteAccount,
    )
}

// Section caption, card and row divider of this page are the shared settings ones.
@Composable
private fun SectionHeader(text: String) = SectionLabel(text)

/**
 * A thin wrapper, so every card on this page uses the shared settings card.
 */
@Composable
private fun CardGroup(content: @Composable () -> Unit) = SettingsSectionCard(content)

/**
 * Thin wrapper over the shared settings divider placed between rows.
 */
@Composable
private fun RowDivider() = Divider()

// Tappable row with the current value, muted, at its trailing edge.
@Composable
private fun PickerRow(title: String, value: String, onClick: () -> Unit) {
    // The value is limited to one line with an ellipsis, so a long agent root or URL cannot widen
    // the row. An empty value leaves only the title.
    SettingRow(title, onClick = onClick) {
        Text(
            text = value,
            style = TermioType.caption.copy(color = TermioTokens.fgMuted),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Switch colours from the Termio tokens: accent track when checked, sunken track when unchecked.
@Composable
private fun termioSwitchColors(): SwitchColors =
    SwitchDefaults.colors(
        checkedThumbColor = TermioTokens.fgInverse(),
        checkedTrackColor = TermioTokens.accent(),
        checkedBorderColor = TermioTokens.accent(),
        uncheckedThumbColor = TermioTokens.fgSecondary(),
        uncheckedTrackColor = TermioTokens.bgSunken(),
        uncheckedBorderColor = TermioTokens.borderSoft(),
    )

// Setting row with a trailing switch; the modifier applies to the switch.
@Composable
internal fun ToggleRow(
    title: String,
    checked: Boolean,
    modifier: Modifier = Modifier,
    onChange: (Boolean) -> Unit,
) {
    // The title comes from SettingRow. The modifier goes only to the Switch, so callers can tag or
    // size the switch without affecting the row.
    SettingRow(title) {
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            modifier = modifier,
            colors = termioSwitchColors(),
        )
    }
}

/**
 * Draws a header with the title on the left and the value text on the right, and a full-width
 * slider below. Compose's steps count only the stops between the ends, so n stops need steps = n -
 * 2.
 */
@Composable
private fun WallpaperSliderRow(
    title: String,
    valueText: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    steps: Int,
    activeTrackColor: Color,
    labelColorArg: Color,
    onValueChange: (Float) -> Unit,
    accessibilityTag: String,
    onValueChangeFinished: (() -> Unit)? = null,
    sliderInteractionSource: MutableInteractionSource? = null,
) {
    Column {
        Row(
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                text = title,
                style =
                TermioType.caption.copy(
                    color = labelColorArg,
                ),
                modifier = Modifier.weight(1f),
            )
            Text(
                text = valueText,
                style =
                TermioType.caption.copy(
                    color = labelColorArg,
                    fontFamily = FontFamily.Monospace,
                ),
            )
        }
        // Thumb and active track share the accent colour; the rest falls back to the slider
        // defaults.
        val colors = SliderDefaults.colors(
            thumbColor = activeTrackColor,
            activeTrackColor = activeTrackColor,
        )
        // A caller-supplied source lets the caller observe drags; otherwise a source is remembered
        // per row.
        val interactionSource = sliderInteractionSource ?: remember { MutableInteractionSource() }
        // onValueChange fires on every drag movement, so callers that write to a store write
        // repeatedly during a drag. Every call in this screen passes null for
        // onValueChangeFinished.
        Slider(
            value = value,
            onValueChange = onValueChange,
            modifier =
            Modifier
                .fillMaxWidth()
                .testTagId(accessibilityTag),
            valueRange = range,
            steps = steps,
            onValueChangeFinished = onValueChangeFinished,
            colors = colors,
            interactionSource = interactionSource,
        )
    }
}

/**
 * Formats an opacity fraction as a whole percent string resource, using a separate minimum wording
 * at the bottom of the range.
 */
@Composable
private fun opacityValueText(opacity: Float): String {
    // Scales and rounds to the nearest whole percent, e.g. 0.55 gives 55 and 0.998 gives 100.
    val percent = (100 * opacity).roundToInt()
    // The bottom of both opacity sliders is 0.2f, and a float thumb value there may land a hair
    // above it. The 0.001 margin still reports the bottom stop as the minimum, e.g. 0.2f gives
    // percent 20 with the minimum wording, while 0.25f gives the plain "25" percent text.
    return if (opacity <= 0.201f) {
        stringResource(R.string.adv_slider_value_minimum, percent)
    } else {
        stringResource(R.string.adv_slider_value_percent, percent)
    }
}

// Quality label: disconnected without a live leg, slow above 250 ms RTT, fast otherwise.
@Composable
private fun connectionQualityText(leg: ConnectionHealth.Leg?): String =
    if (leg == null || leg.state == ConnectionHealth.State.DISCONNECTED) {
        // A null leg and a disconnected leg both give the disconnected label, so RTT is checked
        // only for a live leg.
        stringResource(R.string.connection_health_disconnected)
    } else {
        when {
            // A live leg with no RTT counts as fast. The cut is strict, so 250.0 ms is still fast
            // and 250.1 ms is slow.
            leg.rttMs?.let { it > 250.0 } == true ->
                stringResource(R.string.connection_quality_slow)

            else -> stringResource(R.string.connection_quality_fast)
        }
    }

/**
 * A fixed 76 by 48 dp tile with a caption. The border thickens to 2 dp and turns accent when
 * selected; otherwise it is a soft 1 dp line.
 */
@Composable
private fun WallpaperGalleryThumbnail(
    imagePath: String?,
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val accent = TermioTokens.accent()
    val fgMuted = TermioTokens.fgMuted()
    Column(
        modifier = modifier.width(76.dp).clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .width(76.dp)
                .height(48.dp)
                .clip(RoundedCornerShape(TermioRadius.sm))
                .background(TermioTokens.bgSunken())
                .border(
                    width = if (selected) 2.dp else 1.dp,
                    color = if (selected) accent else TermioTokens.borderSoft(),
                    shape = RoundedCornerShape(TermioRadius.sm),
                ),
        ) {
            // A non-null path is loaded from the app's bundled assets through the android_asset
            // file URI. A null path draws the block icon instead.
            if (imagePath != null) {
                AsyncImage(
                    model = "file:///android_asset/$imagePath",
                    contentDescription = label,
                    modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(TermioRadius.sm)),
                )
            } else {
                Icon(
                    imageVector = Icons.Filled.Block,
                    contentDescription = label,
                    modifier = Modifier.align(Alignment.Center).height(20.dp),
                    tint = fgMuted,
                )
            }
        }
        Text(
            text = label,
            style = TermioType.caption.copy(color = if (selected) accent else fgMuted),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Draws one equal-width segment per option in a rounded track and fills the selected segment with
 * an accent pill. Any index that matches no option, such as -1, leaves every segment unfilled.
 */
@Composable
fun TermioSegmentPicker(
    options: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val accent = TermioTokens.accent()
    val fgInverse = TermioTokens.fgInverse()
    val fgPrimary = TermioTokens.fgPrimary()
    val bgSunken = TermioTokens.bgSunken()
    val borderSoft = TermioTokens.borderSoft()
    // Under glass chrome, both the track and the selected pill use translucent versions of their
    // colours.
    val isGlass = isGlassChromeActive()
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(TermioRadius.sm))
            .background(
                if (isGlass) {
                    // Under glass chrome the track and pill are drawn translucent so the blurred
                    // background shows through.
                    bgSunken.copy(alpha = 0.35f)
                } else {
                    bgSunken
                },
            )
            .border(0.5.dp, borderSoft, RoundedCornerShape(TermioRadius.sm))
            .padding(3.dp), // Padding inside the container around the selection pill
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) gives each option an equal share of the width, whatever its label length.
        // Each segment reports its own index to onSelect.
        options.forEachIndexed { index, option ->
            val selected = index == selectedIndex

            // Selection pill colors
            val itemBackgroundColor = when {
                selected && isGlass -> accent.copy(alpha = 0.6f)
                selected -> accent
                else -> Color.Transparent
            }

            // The pill corner is 2 dp smaller than the track corner, which roughly matches the
            // track's 3 dp inner padding.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .defaultMinSize(minHeight = 32.dp)
                    .clip(RoundedCornerShape(TermioRadius.sm - 2.dp))
                    .background(itemBackgroundColor)
                    .clickable { onSelect(index) }
                    .padding(horizontal = 4.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = option,
                    style = TermioType.caption.copy(
                        color = if (selected) fgInverse else fgPrimary,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    ),
                )
            }
        }
    }
}

// Host part of a relay base URL: scheme and path are stripped.
private fun hostOf(baseUrl: String): String =
    baseUrl.removePrefix("https://").removePrefix("http://").substringBefore("/")

/** Title on the left; status dot, state and RTT, plus an optional secondary line, on the right. */
@Composable
private fun ConnectionLegRow(
    title: String,
    leg: ConnectionHealth.Leg?,
    secondary: String,
    primaryColor: Color,
    secondaryColor: Color,
    modifier: Modifier = Modifier,
) {
    // The title takes all remaining width, and the status column is end-aligned at the right edge.
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = TermioType.bodySm.copy(color = primaryColor),
        )
        Column(horizontalAlignment = Alignment.End) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // A null leg passes a null state, which draws the same dot as disconnected.
                TermioStatusDot(connectionStateDotKind(leg?.state))
                Text(
                    text = localizedConnectionLegValue(leg),
                    style = TermioType.bodySm.copy(color = primaryColor),
                )
            }
            // "—" and the empty string both mean nothing to show, so the secondary line is dropped
            // for either.
            if (secondary != "—" && secondary.isNotEmpty()) {
                Text(
                    text = secondary,
                    style = TermioType.caption.copy(color = secondaryColor),
                )
            }
        }
    }
}

/**
 * Composable text for a leg: a localized state label, plus the RTT label when the leg is live.
 */
@Composable
private fun localizedConnectionLegValue(leg: ConnectionHealth.Leg?): String {
    // A missing leg is treated as disconnected. The RTT is added only for a live leg.
    val state = leg?.state ?: ConnectionHealth.State.DISCONNECTED
    // The when covers all three states, so it needs no else branch. A new state would have to be
    // added here.
    val statusLabel = when (state) {
        ConnectionHealth.State.ACTIVE -> stringResource(R.string.connection_health_active)
        ConnectionHealth.State.IDLE -> stringResource(R.string.connection_health_idle)
        ConnectionHealth.State.DISCONNECTED -> stringResource(R.string.connection_health_disconnected)
    }
    // For example, an active leg gives the active label, a middle dot, then rttLabel of its RTT. A
    // disconnected or missing leg gives the label alone.
    return when {
        leg == null -> statusLabel
        leg.state == ConnectionHealth.State.DISCONNECTED -> statusLabel
        else -> "$statusLabel · ${ConnectionHealth.rttLabel(leg.rttMs)}"
    }
}

/**
 * Builds the same text as localizedConnectionLegValue, but from the state's own labels, for use
 * outside composition.
 */
fun connectionLegValue(leg: ConnectionHealth.Leg?): String {
    // A null leg uses the DISCONNECTED state's own label, which matches the composable version for
    // a missing leg.
    if (leg == null) return ConnectionHealth.State.DISCONNECTED.label
    return if (leg.state == ConnectionHealth.State.DISCONNECTED) {
        leg.state.label
    } else {
        "${leg.state.label} · ${ConnectionHealth.rttLabel(leg.rttMs)}"
    }
}

/**
 * Maps a leg state to a dot kind: active is OK, idle is WARN, and disconnected or null is PAUSE.
 */
fun connectionStateDotKind(state: ConnectionHealth.State?): TermioStatusDotKind =
    when (state) {
        ConnectionHealth.State.ACTIVE -> TermioStatusDotKind.OK
        ConnectionHealth.State.IDLE -> TermioStatusDotKind.WARN
        // A missing state is drawn like a disconnected one.
        ConnectionHealth.State.DISCONNECTED, null -> TermioStatusDotKind.PAUSE
    }

/** Secondary text for the daemon leg: "machine · host", or the host alone when no machine name is known. */
fun daemonLegSecondary(leg: ConnectionHealth.Leg?): String {
    // The host is shortened through ConnectionHealth; the code treats the string "—" returned from
    // there as meaning no host.
    val host = ConnectionHealth.shortRelayHost(leg?.relayHost)
    // An empty machine name counts as missing. Example: name "build", host "—" gives "build", and
    // with a real host it gives "build · host".
    val name = leg?.machineName?.takeIf { it.isNotEmpty() } ?: return host
    // With a name and a real host, both are joined by a middle dot. With a name but host "—", the
    // name alone is returned.
    return if (host != "—") "$name · $host" else name
}
