/*
 * Builds the Advanced settings tab as one Compose tree in content(), drawing from the colors,
 * stores and State handles given to the constructor. Each control writes through a ThemeStore
 * setter, and what is shown is read back from the passed-in State values on recomposition, so the
 * screen follows the store rather than keeping its own copy. The exception is the wallpaper
 * sliders, which keep a local display value during a drag and reconcile it with the store when the
 * gesture ends. Font size changes are also forwarded to AgentRootSyncStore. Wallpaper sliders and
 * app-wide options appear only while a wallpaper path exists, and app-wide sliders only while
 * app-wide background is on.
 */
package com.selderel.termio.ui.settings

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.selderel.termio.R
import com.selderel.termio.store.AgentRootSyncStore
import com.selderel.termio.store.TerminalBackground
import com.selderel.termio.store.ThemeStore
import com.selderel.termio.ui.designsystem.TermioButton
import com.selderel.termio.ui.designsystem.TermioButtonRole
import com.selderel.termio.ui.designsystem.TermioButtonSize
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.image.CameraCaptureAction
import com.selderel.termio.ui.terminal.TerminalEdgeInset
import com.selderel.termio.ui.testTagId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Advanced tab. Terminal/wallpaper controls post directly to ThemeStore.
 */
internal class AdvancedSettingsContent(
    private val fgPrimary: Color,
    private val fgMuted: Color,
    private val borderSoft: Color,
    private val bgSunken: Color,
    private val accent: Color,
    private val statusErr: Color,
    private val scope: CoroutineScope,
    private val context: Context,
    private val themeStore: ThemeStore,
    private val fontSize: State<Float>,
    private val selectedGalleryId: State<String?>,
    private val terminalBg: State<TerminalBackground>,
    private val wallpaperPath: State<String?>,
    private val wallpaperRevision: State<Long>,
    private val terminalBgOpacity: State<Float>,
    private val terminalBgBlurRadius: State<Float>,
    private val fitWidthEnabled: MutableState<Boolean>,
    private val fixedFontSize: State<Boolean>,
    private val terminalHistoryLimitValue: State<Int>,
    private val terminalScrollSensitivityValue: State<Float>,
    private val terminalEdgeInsetDp: State<Int>,
    private val applyBackgroundAppWide: State<Boolean>,
    private val appWideBgOpacity: State<Float>,
    private val appWideBgBlurRadius: State<Float>,
    private val wallpaperPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val wallpaperCamera: CameraCaptureAction,
    private val agentRootSyncStore: AgentRootSyncStore,
) {
    /**
     * Reads every State value during composition, so any store update that changes one of them
     * recomposes the affected rows. Nothing here holds state across calls except the remembered
     * slider guards and display values further down.
     */
    @Composable
    fun content() {
        // Children stack top to bottom with a small gap. The order fixes the reading order:
        // terminal text options, then the preview, then wallpaper choice, glass chrome and
        // wallpaper sliders.
        Column(
            modifier = Modifier.padding(TermioSpacing.md),
            verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(R.string.adv_terminal_font_size),
                    style = TermioType.bodySm.copy(color = fgPrimary),
                    modifier = Modifier.weight(1f),
                )
                // Asks the store for one point smaller. It then reads terminalFontSize back from
                // the store instead of reusing the computed number, so the sync receives whatever
                // value the store actually holds after the set.
                IconButton(
                    onClick = {
                        themeStore.setTerminalFontSize(fontSize.value - 1)
                        agentRootSyncStore.fontSizeChanged(themeStore.terminalFontSize.value.toFloat())
                    },
                    modifier = Modifier.testTagId("adv-font-minus"),
                ) { Text("-", color = fgPrimary) }
                // toInt truncates, so a stored 13.6 is shown as 13. The fixed 28 dp width keeps
                // the plus button from shifting as the number changes between one and two digits.
                Text(
                    text = fontSize.value.toInt().toString(),
                    modifier = Modifier.width(28.dp),
                    style = TermioType.body.copy(
                        color = fgPrimary,
                        fontFamily = FontFamily.Monospace,
                    ),
                )
                // Same as the minus button but adds one, and again forwards the store's resulting
                // value rather than the local sum.
                IconButton(
                    onClick = {
                        themeStore.setTerminalFontSize(fontSize.value + 1)
                        agentRootSyncStore.fontSizeChanged(themeStore.terminalFontSize.value.toFloat())
                    },
                    modifier = Modifier.testTagId("adv-font-plus"),
                ) { Text("+", color = fgPrimary) }
            }
            // Shown only while fit-width is on. fitWidthEnabled is read here but never written by
            // this class.
            if (fitWidthEnabled.value) {
                Text(
                    text = stringResource(R.string.adv_terminal_font_size_ceiling_hint),
                    style = TermioType.caption.copy(color = fgMuted),
                )
            }
            // The toggle writes straight to the store. The switch position then comes back through
            // fixedFontSize on the next recomposition.
            ToggleRow(
                stringResource(R.string.adv_terminal_fixed_font_size),
                fixedFontSize.value,
                onCheckedChange = { themeStore.setTerminalFixedFontSize(it) },
            )
            if (fixedFontSize.value) {
                Text(
                    text = stringResource(R.string.adv_terminal_fixed_font_size_hint),
                    style = TermioType.caption.copy(color = fgMuted),
                )
            }
            // History limit picker
            Text(
                text = stringResource(R.string.adv_terminal_history_limit),
                style = TermioType.body.copy(color = fgPrimary),
            )
            // Options and labels are parallel by index: index 3 pairs the value 0 with the
            // localized "all" label, so selecting it stores 0.
            val historyOptions = listOf(200, 500, 1000, 0)
            val historyLabels = listOf(
                "200", "500", "1000",
                stringResource(R.string.adv_terminal_history_limit_all),
            )
            // A stored limit missing from the options falls back to index 1. For example, a stored
            // 300 gives indexOf -1, so the 500 segment is highlighted, but nothing is written
            // until the user taps a segment.
            TermioSegmentPicker(
                labels = historyLabels,
                selectedIndex = historyOptions.indexOf(terminalHistoryLimitValue.value)
                    .takeIf { it >= 0 } ?: 1,
                onSelect = { index -> themeStore.setTerminalHistoryLimit(historyOptions[index]) },
                modifier = Modifier.testTagId("adv-history-limit-picker"),
            )
            Text(
                text = stringResource(R.string.adv_terminal_history_limit_hint),
                style = TermioType.caption.copy(color = fgMuted),
            )
            Text(
                text = stringResource(R.string.adv_terminal_scroll_sensitivity),
                style = TermioType.body.copy(color = fgPrimary),
            )
            // Labels and values share indices, so tapping the third segment stores 1.5f. The
            // highlighted segment is found by looking up the stored float in sensitivityValues.
            val sensitivityLabels = listOf("0.75\u00d7", "1\u00d7", "1.5\u00d7", "2\u00d7")
            val sensitivityValues = listOf(0.75f, 1.0f, 1.5f, 2.0f)
            TermioSegmentPicker(
                labels = sensitivityLabels,
                selectedIndex = sensitivityValues.indexOf(terminalScrollSensitivityValue.value),
                onSelect = { index ->
                    themeStore.setTerminalScrollSensitivity(sensitivityValues[index])
                },
                modifier = Modifier.testTagId("adv-terminal-scroll-sensitivity-picker"),
            )
            Text(
                text = stringResource(R.string.adv_terminal_scroll_sensitivity_hint),
                style = TermioType.caption.copy(color = fgMuted),
            )
            Text(
                text = stringResource(R.string.adv_terminal_edge_inset),
                style = TermioType.body.copy(color = fgPrimary),
            )
            // Labels are the option numbers rendered as text. A stored inset not in the list gives
            // indexOf -1, which coerceAtLeast turns into 0, highlighting the first option without
            // writing to the store.
            val edgeOptions = TerminalEdgeInset.OPTIONS_DP
            val edgeLabels = edgeOptions.map { it.toString() }
            val edgeSelected = edgeOptions.indexOf(terminalEdgeInsetDp.value).coerceAtLeast(0)
            TermioSegmentPicker(
                labels = edgeLabels,
                selectedIndex = edgeSelected,
                onSelect = { index -> themeStore.setTerminalEdgeInsetDp(TerminalEdgeInset.OPTIONS_DP[index]) },
                modifier = Modifier.testTagId("adv-terminal-edge-inset-picker"),
            )
            Text(
                text = stringResource(R.string.adv_terminal_edge_inset_hint),
                style = TermioType.caption.copy(color = fgMuted),
            )
            // Live preview that uses the terminal background's own color pair and the current font
            // size in sp. Because it reads the same State values, a plus or minus tap resizes the
            // sample text right away.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(terminalBg.value.color, RoundedCornerShape(TermioRadius.sm))
                    .border(0.5.dp, borderSoft, RoundedCornerShape(TermioRadius.sm))
                    .padding(TermioSpacing.sm),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    text = stringResource(R.string.adv_terminal_preview_demo),
                    modifier = Modifier.testTagId("adv-font-preview"),
                    color = terminalBg.value.textColor,
                    fontSize = fontSize.value.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
            Text(
                text = stringResource(R.string.adv_wallpaper),
                style = TermioType.caption.copy(color = fgMuted),
            )
            // One thumbnail per built-in gallery option, plus a final "none" tile.
            Row(
                horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
                verticalAlignment = Alignment.Top,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = TermioSpacing.xs),
            ) {
                // A gallery tile is marked selected by comparing its id with selectedGalleryId.
                ThemeStore.galleryOptions.forEach { option ->
                    WallpaperGalleryThumbnail(
                        assetPath = option.assetPath,
                        label = option.displayName,
                        isSelected = selectedGalleryId.value == option.id,
                        onClick = {
                            scope.launch {
                                // Runs inside scope.launch, so the click handler returns at once
                                // and the gallery work happens in the given scope rather than on
                                // the composition.
                                applyGalleryOption(themeStore, option, context)
                            }
                        },
                        modifier = Modifier.testTagId("adv-wallpaper-gallery-${option.id}"),
                    )
                }
                // The "none" tile is highlighted from wallpaperPath being null, not from
                // selectedGalleryId. Tapping it clears the wallpaper in the store.
                WallpaperGalleryThumbnail(
                    assetPath = null,
                    label = stringResource(R.string.adv_wallpaper_gallery_none),
                    isSelected = wallpaperPath.value == null,
                    onClick = { themeStore.clearWallpaper() },
                    modifier = Modifier.testTagId("adv-wallpaper-gallery-none"),
                )
            }
            // A preview is only drawn when a wallpaper path exists.
            if (wallpaperPath.value != null) {
                // Keyed on the revision so a replaced wallpaper at the same path reloads
                key(wallpaperRevision.value) {
                    // The model is the stored path string, and Coil loads the image from it.
                    AsyncImage(
                        model = wallpaperPath.value,
                        contentDescription = stringResource(R.string.adv_wallpaper_cd),
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(100.dp)
                            .clip(RoundedCornerShape(TermioRadius.sm))
                            .background(bgSunken)
                            .testTagId("adv-wallpaper-preview"),
                    )
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(TermioSpacing.md),
                verticalAlignment = Alignment.Top,
            ) {
                // Opens the system photo picker restricted to images. The chosen Uri, or null if
                // the user cancels, goes to the callback the launcher was created with, not to
                // this click handler.
                TermioButton(
                    role = TermioButtonRole.GHOST,
                    size = TermioButtonSize.SM,
                    onClick = {
                        wallpaperPicker.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                        )
                    },
                    modifier = Modifier.testTagId("adv-wallpaper-pick"),
                ) { Text(stringResource(R.string.adv_wallpaper_pick), color = accent) }
                // The camera button is omitted entirely when capture is not available. Its launch
                // function is passed as the click handler as it stands.
                if (wallpaperCamera.available) {
                    TermioButton(
                        role = TermioButtonRole.GHOST,
                        size = TermioButtonSize.SM,
                        onClick = wallpaperCamera.launch,
                        modifier = Modifier.testTagId("adv-wallpaper-camera"),
                    ) { Text(stringResource(R.string.adv_wallpaper_camera), color = accent) }
                }
                // Offers the same clear action as the "none" tile, shown only while a wallpaper is
                // set.
                if (wallpaperPath.value != null) {
                    TermioButton(
                        role = TermioButtonRole.GHOST,
                        size = TermioButtonSize.SM,
                        onClick = { themeStore.clearWallpaper() },
                    ) { Text(stringResource(R.string.adv_wallpaper_clear), color = statusErr) }
                }
            }
            // Collected directly from the store's flow rather than passed in. It drives both the
            // switch below and the app-wide glass hint near the end of content().
            val glassEnabled by themeStore.glassChromeEnabled.collectAsState()

            // Glass Chrome Switch
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.padding(top = TermioSpacing.xs),
            ) {
                SettingRow(stringResource(R.string.settings_glass)) {
                    Switch(
                        checked = glassEnabled,
                        onCheckedChange = { themeStore.setGlassChromeEnabled(it) },
                    )
                }
                // Explains the off state, and only appears while glass chrome is disabled.
                if (!glassEnabled) {
                    Text(
                        text = stringResource(R.string.settings_glass_off_hint),
                        style = TermioType.caption.copy(color = fgMuted),
                        modifier = Modifier.testTagId("settings-glass-off-hint"),
                    )
                }
            }

            // Both slider groups and the app-wide section depend on a wallpaper. Clearing the
            // wallpaper removes them together with their remembered guard and display state.
            if (wallpaperPath.value != null) {
                Column(
                    modifier = Modifier
                        .padding(top = TermioSpacing.xs)
                        .testTagId("adv-wallpaper-sliders"),
                    verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Remembered so one guard instance lives across recompositions of this slider.
                    // It decides per value change whether the store may be written, given whether
                    // the gesture is a real touch.
                    val opacityGate = remember { FirstGestureGuard() }
                    // Returns the interaction source handed to the slider and a function that is
                    // called at each change to report whether the current gesture is a real touch.
                    val (opacityInteractionSource, opacityIsTouch) = rememberRealTouchGestureTracking()
                    val opacityValue = terminalBgOpacity.value
                    // Keyed on the store value, so the local display is re-seeded whenever the
                    // store's opacity changes. Between store writes it tracks the thumb on its
                    // own.
                    var opacityDisplay by remember(opacityValue) { mutableFloatStateOf(opacityValue) }
                    WallpaperSliderRow(
                        label = stringResource(R.string.adv_wallpaper_opacity),
                        valueText = opacityValueText(opacityDisplay),
                        value = opacityDisplay,
                        valueRange = 0.20f..1.0f,
                        steps = 15,
                        accent = accent,
                        fgMuted = fgMuted,
                        onValueChange = { value ->
                            opacityDisplay = value
                            if (opacityGate.onValueChange(opacityIsTouch())) {
                                // The display already moved, so the thumb follows the finger. The
                                // store is written only when the guard returns true, and a blocked
                                // change leaves the store value unchanged.
                                themeStore.setTerminalBgOpacity(value)
                            }
                        },
                        testTag = "adv-wallpaper-opacity",
                        onGestureFinished = {
                            if (!opacityGate.onGestureFinished(opacityIsTouch())) {
                                // When the guard reports the gesture was not accepted, the thumb
                                // snaps back to the store's opacity, dropping any value that was
                                // never written.
                                opacityDisplay = terminalBgOpacity.value
                            }
                        },
                        interactionSource = opacityInteractionSource,
                    )
                    val blurGate = remember { FirstGestureGuard() }
                    val (blurInteractionSource, blurIsTouch) = rememberRealTouchGestureTracking()
                    val blurValue = terminalBgBlurRadius.value
                    var blurDisplay by remember(blurValue) { mutableFloatStateOf(blurValue) }
                    // With 19 intermediate steps, the 0 to 20 range splits into 20 intervals of 1.
                    // The positions are therefore whole numbers, matching the roundToInt label.
                    WallpaperSliderRow(
                        label = stringResource(R.string.adv_wallpaper_blur),
                        valueText = blurDisplay.roundToInt().toString(),
                        value = blurDisplay,
                        valueRange = 0f..20f,
                        steps = 19,
                        accent = accent,
                        fgMuted = fgMuted,
                        onValueChange = { value ->
                            blurDisplay = value
                            if (blurGate.onValueChange(blurIsTouch())) {
                                themeStore.setTerminalBgBlurRadius(value)
                            }
                        },
                        testTag = "adv-wallpaper-blur",
                        onGestureFinished = {
                            if (!blurGate.onGestureFinished(blurIsTouch())) {
                                blurDisplay = terminalBgBlurRadius.value
                            }
                        },
                        interactionSource = blurInteractionSource,
                    )
                }

                // Apply background app-wide toggle + sub-controls
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier.padding(top = TermioSpacing.sm),
                ) {
                    // Positional arguments are label, checked state, modifier and a method
                    // reference to the store setter that receives the new boolean.
                    ToggleRow(
                        stringResource(R.string.adv_wallpaper_app_wide_title),
                        applyBackgroundAppWide.value,
                        Modifier.testTagId("adv-wallpaper-app-wide-toggle"),
                        themeStore::setApplyBackgroundAppWide,
                    )
                    Text(
                        text = stringResource(R.string.adv_wallpaper_app_wide_hint),
                        style = TermioType.caption.copy(color = fgMuted),
                    )
                }

                // App-wide sliders appear only while the app-wide toggle is on, and only inside
                // the wallpaper section above.
                if (applyBackgroundAppWide.value) {
                    Column(
                        modifier = Modifier
                            .padding(top = TermioSpacing.xs)
                            .testTagId("adv-appwide-sliders"),
                        verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Uses the same guard, touch-tracking and display pattern as the terminal
                        // sliders, but with separate instances. A gesture on one slider therefore
                        // never affects another slider's guard or display, and each writes its own
                        // store field.
                        val opacityGate2 = remember { FirstGestureGuard() }
                        val (opacityInteractionSource2, opacityIsTouch2) = rememberRealTouchGestureTracking()
                        val opacityValue2 = appWideBgOpacity.value
                        var opacityDisplay2 by remember(opacityValue2) { mutableFloatStateOf(opacityValue2) }
                        // With 15 intermediate steps, the 0.20 to 1.0 range splits into 16
                        // intervals of 0.05. The positions run 0.20, 0.25 and so on up to 1.0.
                        WallpaperSliderRow(
                            label = stringResource(R.string.adv_wallpaper_app_wide_opacity),
                            valueText = opacityValueText(opacityDisplay2),
                            value = opacityDisplay2,
                            valueRange = 0.20f..1.0f,
                            steps = 15,
                            accent = accent,
                            fgMuted = fgMuted,
                            onValueChange = { value ->
                                opacityDisplay2 = value
                                if (opacityGate2.onValueChange(opacityIsTouch2())) {
                                    themeStore.setAppWideBgOpacity(value)
                                }
                            },
                            testTag = "adv-appwide-opacity",
                            onGestureFinished = {
                                if (!opacityGate2.onGestureFinished(opacityIsTouch2())) {
                                    // Restores the shown app-wide opacity from the store when the
                                    // guard reports the gesture was not accepted.
                                    opacityDisplay2 = appWideBgOpacity.value
                                }
                            },
                            interactionSource = opacityInteractionSource2,
                        )
                        val blurGate2 = remember { FirstGestureGuard() }
                        val (blurInteractionSource2, blurIsTouch2) = rememberRealTouchGestureTracking()
                        val blurValue2 = appWideBgBlurRadius.value
                        var blurDisplay2 by remember(blurValue2) { mutableFloatStateOf(blurValue2) }
                        // App-wide blur uses the same 0 to 20 whole-number range as the terminal
                        // blur slider.
                        WallpaperSliderRow(
                            label = stringResource(R.string.adv_wallpaper_app_wide_blur),
                            valueText = blurDisplay2.roundToInt().toString(),
                            value = blurDisplay2,
                            valueRange = 0f..20f,
                            steps = 19,
                            accent = accent,
                            fgMuted = fgMuted,
                            onValueChange = { value ->
                                blurDisplay2 = value
                                if (blurGate2.onValueChange(blurIsTouch2())) {
                                    themeStore.setAppWideBgBlurRadius(value)
                                }
                            },
                            testTag = "adv-appwide-blur",
                            onGestureFinished = {
                                if (!blurGate2.onGestureFinished(blurIsTouch2())) {
                                    // Snaps the shown app-wide blur back to the store's value when
                                    // the guard rejects the finished gesture.
                                    blurDisplay2 = appWideBgBlurRadius.value
                                }
                            },
                            interactionSource = blurInteractionSource2,
                        )

                        // Hint about glass chrome off (only when glass is off)
                        if (!glassEnabled) {
                            // Reuses the glassEnabled value collected near the glass switch, so
                            // this hint appears or disappears as soon as that switch changes.
                            Text(
                                text = stringResource(R.string.adv_wallpaper_app_wide_glass_off_hint),
                                style = TermioType.caption.copy(color = fgMuted),
                                modifier = Modifier.testTagId("adv-appwide-glass-off-hint"),
                            )
                        }
                    }
                }
            }
        }
    }

}
