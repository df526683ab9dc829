/*
 * Springs the given Animatable to zero and writes each animation frame into offsetY, so the state
 * follows the animation.
 */
package com.selderel.termio.ui.image

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState

internal suspend fun animateOffsetYToZero(
    animY: Animatable<Float, AnimationVector1D>,
    offsetY: MutableFloatState,
) {
    // A damping ratio of 0.7 is below 1, so the value overshoots zero slightly before it settles.
    animY.animateTo(0f, spring(dampingRatio = 0.7f, stiffness = 400f)) {
        offsetY.floatValue = value
    }
}
