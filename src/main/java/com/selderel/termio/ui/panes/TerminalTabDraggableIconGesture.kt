package com.selderel.termio.ui.panes

import android.content.SharedPreferences
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.IntSize

/**
 * Pointer handling for the draggable floating icon.
 *
 * A press that is released within 500 ms without moving more than [slop] px
 * fires [onTap]. A press still held after 500 ms without having moved past
 * [slop] fires [onLongPress]. Moving past [slop] within that window starts a
 * drag that moves the icon, clamped to [visibleContainerSizePx].
 * ```
 * drag delta  -> offset += positionChange, clamped to the visible container
 * on release  -> frac = offset / availableRange; persist to SharedPreferences
 * ```
 * The position is saved under [storageKey] as `"<x>,<y>"`, each a 0..1
 * fraction of the range [containerSizePx] leaves beside the icon (at least 1 px).
 */
internal suspend fun AwaitPointerEventScope.draggableIconGesture(
    onTap: () -> Unit,
    current: Offset,
    containerSizePx: IntSize,
    iconSizePx: Float,
    prefs: SharedPreferences,
    storageKey: String,
    onLongPress: (() -> Unit)?,
    slop: Float,
    offsetPx: MutableState<Offset?>,
    visibleContainerSizePx: IntSize,
) {
    // Wait for the initial down, even if another handler already consumed it.
    val down = awaitFirstDown(requireUnconsumed = false)
    // Both loops follow only this pointer. Changes from other fingers are ignored and left
    // unconsumed.
    val downId = down.id
    var dragTotal = Offset.Zero

    // Decide between tap ("up"), drag ("drag") and long press (timeout -> null).
    val outcome: String? =
        withTimeoutOrNull(500L) {
            var result: String? = null
            while (result == null) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull { it.id == downId }
                if (change == null || !change.pressed) {
                    // The pointer lifted (or vanished) before the timeout.
                    result = "up"
                    continue
                }
                dragTotal += change.positionChange()
                change.consume()
                // Once total movement exceeds the slop, commit to drag.
                if (dragTotal.getDistance() > slop) {
                    result = "drag"
                }
            }
            result
        }
    if (outcome == "up") {
        onTap()
        return
    }

    // outcome is null only when the 500 ms timeout fired, because the loop exits only after
    // setting result. If onLongPress is null, the press does nothing.
    if (outcome != "drag") {
        // Timeout elapsed before the drag crossed the slop or the finger lifted.
        onLongPress?.invoke()
        return
    }
    while (true) {
        val event = awaitPointerEvent()
        // If the pointer vanishes, the drag ends the same way as a release, and the position is
        // still saved below.
        val change = event.changes.firstOrNull { it.id == downId } ?: break
        if (!change.pressed) break
        val delta = change.positionChange()
        change.consume()
        // offsetPx stays null until the first drag step writes it, so the first step starts from
        // current.
        val newOffset = (offsetPx.value ?: current) + delta
        val clamped =
            newOffset.clampToContainer(
                visibleContainerSizePx,
                iconSizePx,
            )
        offsetPx.value = clamped
    }
    // Drag release: persist the position as 0..1 fractions of the available
    // range, which is kept at least 1 px to avoid dividing by zero.
    val finalOffset = offsetPx.value ?: current
    // Example: width 1080 and icon 120 leave 960; an x of 480 saves 0.5. The drag clamps to
    // visibleContainerSizePx, but these fractions use containerSizePx.
    val availableX = (containerSizePx.width - iconSizePx).coerceAtLeast(1f)
    val availableY = (containerSizePx.height - iconSizePx).coerceAtLeast(1f)
    val fracX = (finalOffset.x / availableX).coerceIn(0f, 1f)
    val fracY = (finalOffset.y / availableY).coerceIn(0f, 1f)
    // apply() updates the in-memory prefs at once and writes to disk in the background.
    prefs.edit().putString(storageKey, "$fracX,$fracY").apply()
}
