/*
 * Draws one cap of the on-screen raw terminal keyboard: a centred main label, optional shift and
 * fn legends in opposite corners, and an accent fill and border while latched. A touch calls
 * onPress once at touch-down. If it returns an action, that action is passed to
 * RawTerminalRepeatEngine.run in a coroutine. That coroutine is cancelled when the finger lifts or
 * the gesture is cancelled. The shared pressed flag drives the shrink effect and is cleared on
 * release.
 */
package com.selderel.termio.ui.terminal

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import com.selderel.termio.ui.designsystem.TermioHaptics
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The caller's onPress does the key's work and picks whether a repeat action follows. Returning
 * null means a single press with no coroutine.
 */
@Composable
fun RowScope.RawTerminalKeycap(
    text: String?,
    accessibilityLabel: String,
    shiftLegend: String? = null,
    fnLegend: String? = null,
    latched: Boolean = false,
    layer: RawTerminalActiveLayer = RawTerminalActiveLayer.NONE,
    height: Dp = RawTerminalKeyboardTokens.capHeightPortrait,
    weight: Float,
    testTag: String,
    onPress: () -> (() -> Unit)?,
) {
    val scope = rememberCoroutineScope()
    // Kept across recompositions so the release handler can cancel the same job that the press
    // launched.
    val repeatJob = remember { mutableStateOf<Job?>(null) }
    // Read inside graphicsLayer, so a change redraws the layer and the cap shrinks or springs
    // back.
    val pressed = remember { mutableStateOf(false) }
    val view = LocalView.current

    val shape = RoundedCornerShape(RawTerminalKeyboardTokens.capCornerRadius)
    val capBg = TermioTokens.bgSunken
    // Used both for the border and for the latched fill, so a latched cap is a solid accent colour
    // with matching text colour.
    val capBorderColor = if (latched) TermioTokens.accent else TermioTokens.borderSoft.copy(alpha = 0.35f)
    val capBorderWidth = if (latched) RawTerminalKeyboardTokens.capBorderLatchedWidth else RawTerminalKeyboardTokens.capBorderWidth
    val capFgColor = if (latched) TermioTokens.fgOnAccent else TermioTokens.fgPrimary

    val cappedHeight = height
    // True for any layer except NONE. It only matters below, where it dims the main label on caps
    // that carry legends.
    val legendActive = layer != RawTerminalActiveLayer.NONE

    Box(
        modifier = Modifier
            .weight(weight)
            .height(cappedHeight)
            .graphicsLayer {
                // Shrink the cap slightly while it is held down.
                val capScale = if (pressed.value) 0.96f else 1f
                scaleX = capScale
                scaleY = capScale
            }
            .clip(shape)
            .background(capBg)
            // Latched state: accent fills the full cap.
            .background(if (latched) capBorderColor else Color.Transparent)
            .border(capBorderWidth, capBorderColor, shape)
            .testTag(testTag)
            .semantics(mergeDescendants = false) { contentDescription = accessibilityLabel }
            .pointerInput(onPress) {
                detectTapGestures(
                    onPress = {
                        pressed.value = true
                        TermioHaptics.tap(view)
                        val repeatAction = onPress()
                        if (repeatAction != null) {
                            // Cancels any job still running before a new one starts, so each cap
                            // keeps at most one repeat coroutine.
                            repeatJob.value?.cancel()
                            repeatJob.value = scope.launch {
                                RawTerminalRepeatEngine.run(action = repeatAction)
                            }
                        }
                        try {
                            // Suspends until the finger lifts or the gesture is cancelled. The
                            // finally block therefore clears pressed state and stops repeating on
                            // either path.
                            tryAwaitRelease()
                        } finally {
                            pressed.value = false
                            repeatJob.value?.cancel()
                            repeatJob.value = null
                        }
                    },
                )
            }
            .padding(horizontal = TermioSpacing.xs),
    ) {
        // Shift legend (top-left)
        if (!shiftLegend.isNullOrEmpty()) {
            // Grows to the active font size only while the SHIFT layer is active. Other layers
            // keep the normal legend size.
            Text(
                text = shiftLegend,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(RawTerminalKeyboardTokens.legendPadding),
                color = RawTerminalKeyboardTokens.kbdShiftInk(),
                fontSize = if (layer == RawTerminalActiveLayer.SHIFT) {
                    RawTerminalKeyboardTokens.legendActiveFontSize
                } else {
                    RawTerminalKeyboardTokens.legendFontSize
                },
                maxLines = 1,
            )
        }

        // Fn legend (bottom-right)
        if (!fnLegend.isNullOrEmpty()) {
            // Mirrors the shift legend but in the bottom-right corner. It grows only while the FN
            // layer is active.
            Text(
                text = fnLegend,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(RawTerminalKeyboardTokens.legendPadding),
                color = RawTerminalKeyboardTokens.kbdFnInk(),
                fontSize = if (layer == RawTerminalActiveLayer.FN) {
                    RawTerminalKeyboardTokens.legendActiveFontSize
                } else {
                    RawTerminalKeyboardTokens.legendFontSize
                },
                maxLines = 1,
            )
        }

        // Main label
        val hasLegends = shiftLegend != null || fnLegend != null
        // hasLegends checks for null, not empty. So a shiftLegend of "" draws no legend, yet still
        // selects the smaller base font and allows dimming. A null text shows an empty label.
        Text(
            text = text ?: "",
            modifier = Modifier
                .align(Alignment.Center)
                .alpha(if (hasLegends && legendActive) 0.7f else 1f),
            color = capFgColor,
            fontSize = if (hasLegends) {
                RawTerminalKeyboardTokens.baseFontSizeWithLegends
            } else {
                RawTerminalKeyboardTokens.baseFontSizeSingle
            },
            maxLines = 1,
        )
    }
}
