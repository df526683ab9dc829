/*
 * Springs a horizontal offset back to zero and copies each frame's value into offsetX so its
 * readers follow the motion. The call suspends until the spring settles, or until the coroutine is
 * cancelled.
 */
package com.selderel.termio.ui.image

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState

internal suspend fun resetOffsetX(
    animX: Animatable<Float, AnimationVector1D>,
    offsetX: MutableFloatState,
) {
    animX.animateTo(
        targetValue = 0f,
        animationSpec = spring(dampingRatio = 0.7f, stiffness = 400f),
    ) {
        offsetX.floatValue = value
    }
}
