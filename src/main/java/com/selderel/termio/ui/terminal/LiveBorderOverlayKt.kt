/*
 * Connects the border drawing to Compose: it tracks whether the app process is in the foreground,
 * runs a per-frame clock when the chase gate allows it, and draws the border behind the modified
 * content through LiveBorderOverlay.
 */
@file:JvmName("LiveBorderOverlayKt")

package com.selderel.termio.ui.terminal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.selderel.termio.ui.designsystem.TermioTokens

@Composable
fun rememberProcessForeground(): Boolean {
    val lifecycle = remember { ProcessLifecycleOwner.get().lifecycle }
    val foreground = remember {
        // Seeded from the current state so the value is correct before any lifecycle event
        // arrives; only RESUMED counts as foreground.
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    DisposableEffect(lifecycle) {
        // Each event re-reads currentState rather than interpreting the event itself.
        val observer = LifecycleEventObserver { _, _ ->
            foreground.value = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(observer)
        // The observer is removed when this leaves composition or the lifecycle key changes.
        onDispose { lifecycle.removeObserver(observer) }
    }
    return foreground.value
}

/**
 * Draws the terminal state border behind the content.
 */
@Composable
fun Modifier.liveBorderOverlay(
    state: TerminalBorderState,
    animationDisabled: Boolean = false,
): Modifier {
    val baseBorderColor = TermioTokens.borderSoft
    val isForeground = rememberProcessForeground()
    val shouldAnimate = LiveBorderOverlay.shouldAnimateChase(state, animationDisabled, isForeground)
    val frameTime = remember { mutableLongStateOf(0L) }
    // Keyed on the gate, so the frame loop is cancelled and restarted when it flips; while it is
    // false no loop runs and frameTime stays 0.
    LaunchedEffect(shouldAnimate) {
        if (!shouldAnimate) return@LaunchedEffect
        while (true) {
            // Writing the frame time each frame invalidates the drawBehind lambda that reads it,
            // so the border redraws without recomposition.
            withFrameMillis { frameMillis -> frameTime.longValue = frameMillis }
        }
    }
    return drawBehind {
        val trimStart = if (shouldAnimate) {
            // Frame milliseconds become seconds; e.g. 1000 ms gives trimStart 0.6 with the 2.5 s
            // period.
            LiveBorderOverlay.trimStart(frameTime.longValue / 1000.0)
        } else {
            0.0
        }
        with(LiveBorderOverlay) {
            // showChase is passed as false, so only the base ring and the Paused or Reconnecting
            // rings are drawn here.
            drawLiveBorder(state, trimStart, false, animationDisabled, baseBorderColor)
        }
    }
}
