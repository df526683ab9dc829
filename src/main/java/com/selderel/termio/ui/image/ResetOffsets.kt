/*
 * Launches the X reset and the Y spring to zero as two concurrent child coroutines of the receiver
 * scope, and returns at once; each Animatable is seeded with its state's current value.
 */
package com.selderel.termio.ui.image

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.resetOffsets(
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
) {
    val animX = Animatable(offsetX.floatValue)
    val animY = Animatable(offsetY.floatValue)
    launch { resetOffsetX(animX, offsetX) }
    launch { animateOffsetYToZero(animY, offsetY) }
}
