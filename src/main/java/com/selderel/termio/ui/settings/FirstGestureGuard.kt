package com.selderel.termio.ui.settings

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf

/**
 * Ignores the first value sample of the first real-touch gesture. Until one real-touch gesture
 * has finished, a gesture's changes only pass from its second sample on; afterwards every change
 * passes. Changes that don't come from a real touch always pass.
 */
internal class FirstGestureGuard {
    private var hasSeenSettledGesture = false
    private var samplesInCurrentGesture = 0

    /** Returns whether this value change should be applied. */
    fun onValueChange(isRealTouchGesture: Boolean): Boolean {
        if (!isRealTouchGesture) return true
        // Reset only in onGestureFinished. If a gesture never finishes, its count carries into the
        // next gesture.
        samplesInCurrentGesture++
        return hasSeenSettledGesture || samplesInCurrentGesture > 1
    }

    /** Returns whether the final value should be applied, and marks a gesture as settled. */
    fun onGestureFinished(isRealTouchGesture: Boolean): Boolean {
        if (!isRealTouchGesture) return true
        // Read before the reset below, so the gesture that is ending decides. A first gesture with
        // one sample (a plain tap) returns false.
        val applyForwardedValue = hasSeenSettledGesture || samplesInCurrentGesture > 1
        // Never set back to false, so after one touch gesture finishes, every later change passes.
        hasSeenSettledGesture = true
        samplesInCurrentGesture = 0
        return applyForwardedValue
    }
}

/**
 * Remembers an interaction source for one slider together with a supplier that reports whether
 * a press or drag is currently active on that source.
 */
@Composable
internal fun rememberRealTouchGestureTracking(): Pair<MutableInteractionSource, () -> Boolean> {
    val interactionSource = remember { MutableInteractionSource() }
    val isActive = remember { mutableStateOf(false) }
    // Press/drag start marks the gesture active; release, stop or cancel ends it.
    LaunchedEffect(interactionSource) {
        interactionSource.interactions.collect { interaction ->
            when (interaction) {
                is PressInteraction.Press, is DragInteraction.Start -> isActive.value = true
                is PressInteraction.Release, is PressInteraction.Cancel,
                is DragInteraction.Stop, is DragInteraction.Cancel -> isActive.value = false
            }
        }
    }
    // The lambda reads the state each time it is called, so callers see the current press or drag
    // status.
    return interactionSource to { isActive.value }
}
