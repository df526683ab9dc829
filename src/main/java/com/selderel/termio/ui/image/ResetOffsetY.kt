/*
 * Springs offsetY from its present value back to zero, using a fresh Animatable and writing each
 * frame into the state.
 */
package com.selderel.termio.ui.image

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState

internal suspend fun resetOffsetY(offsetY: MutableFloatState) {
    val animY = Animatable(offsetY.floatValue)
    animY.animateTo(0f, spring(dampingRatio = 0.7f, stiffness = 400f)) {
        offsetY.floatValue = value
    }
}
