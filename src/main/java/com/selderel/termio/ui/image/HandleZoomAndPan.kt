/*
 * Follows one touch sequence, from the first down until every pointer lifts, and applies pinch
 * zoom and pan to the shared scale and offset states. Zoom handling starts when the gesture begins
 * on an already zoomed image or once two fingers are down. After release, a gesture that ends at
 * scale 1 with a vertical offset under the dismiss threshold has its offsets animated back to zero
 * in scope.
 */
package com.selderel.termio.ui.image

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Pinch-zoom + pan gesture. When it ends back at scale 1 without reaching the
 * dismiss threshold, the offsets spring back to zero.
 */
internal suspend fun AwaitPointerEventScope.handleZoomAndPan(
    isCurrentPage: Boolean,
    onZoomChanged: (Boolean) -> Unit,
    dismissThreshold: Float,
    scope: CoroutineScope,
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
) {
    awaitFirstDown(requireUnconsumed = false)
    // On an already zoomed image, a single finger pans; at scale 1, a single finger is left
    // unconsumed.
    var isZooming = scale.floatValue > 1f
    var event = awaitPointerEvent()
    while (true) {
        val pointerCount = event.changes.count { it.pressed }
        // Once set, zooming stays on for the rest of the gesture, even after a finger lifts.
        if (!isZooming && pointerCount >= 2) isZooming = true
        if (isZooming) {
            val zoom = event.calculateZoom()
            val pan = event.calculatePan()
            if (zoom != 1f || pan != Offset.Zero) {
                // The scale is clamped to 1..5; for example, scale 4 with zoom 1.5 gives 6, which
                // is stored as 5.
                val newScale = (scale.floatValue * zoom).coerceIn(1f, 5f)
                scale.floatValue = newScale
                // The callback is reported only for the current page, and it is true while the
                // scale is above 1.
                if (isCurrentPage) onZoomChanged(newScale > 1f)
                offsetX.floatValue = offsetX.floatValue + pan.x
                offsetY.floatValue = offsetY.floatValue + pan.y
                // Only moved pointers are consumed.
                event.changes.forEach { if (it.positionChanged()) it.consume() }
            }
        }
        // The final release event has already been processed above before the loop exits.
        if (event.changes.none { it.pressed }) break
        event = awaitPointerEvent()
    }
    if (isZooming && scale.floatValue == 1f && abs(offsetY.floatValue) < dismissThreshold) {
        scope.launch { resetOffsets(offsetX, offsetY) }
    }
}
