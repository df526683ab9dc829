/*
 * Places a list of floating terminal controls inside a container, lets the user drag each one, and
 * remembers where it was dropped. TerminalControlColumn measures every control and computes
 * default stacked centers with terminalControlColumnCenters. Each control is then placed at its
 * saved fractional position if one exists, otherwise at that default, plus any drag still in
 * progress. On release, a drag's clamped pixel origin is turned into a fraction by
 * terminalControlOffsetToPosition and written both to the preferences-backed store and to the
 * state map. terminalControlPositionToOffset turns that fraction back into pixels at layout time,
 * and positions are kept separately for each orientation.
 */
package com.selderel.termio.ui.terminal

import android.content.Context
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChangeIgnoreConsumed
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.selderel.termio.ui.designsystem.TermioGlass
import com.selderel.termio.ui.testTagId
import kotlin.math.roundToInt

/**
 * Scales a 0..1 fraction on each axis into the free space left beside the column. For example, a
 * 1000x800 container, a 100x300 column and position (0.5, 1) give maxX 900 and maxY 500, so the
 * offset is (450, 500).
 */
internal fun terminalControlPositionToOffset(
    position: TerminalControlPosition,
    containerSize: IntSize,
    columnSize: IntSize,
    visibleHeight: Int = containerSize.height,
): IntOffset {
    val maxX = (containerSize.width - columnSize.width).coerceAtLeast(0)
    // The free height is the smaller of the container's and the visible height's, each floored at
    // zero; with visibleHeight 600 in the example above, maxY becomes min(500, 300) = 300.
    val maxY = (containerSize.height - columnSize.height).coerceAtLeast(0)
        .coerceAtMost((visibleHeight - columnSize.height).coerceAtLeast(0))
    return IntOffset(
        x = (maxX * position.x.coerceIn(0f, 1f)).roundToInt(),
        y = (maxY * position.y.coerceIn(0f, 1f)).roundToInt(),
    )
}

internal fun terminalControlOffsetToPosition(
    offset: IntOffset,
    containerSize: IntSize,
    columnSize: IntSize,
): TerminalControlPosition {
    // Flooring the divisor at 1 avoids dividing by zero when the column fills or exceeds the
    // container; the result is still clamped to 0..1.
    val maxX = (containerSize.width - columnSize.width).coerceAtLeast(1)
    val maxY = (containerSize.height - columnSize.height).coerceAtLeast(1)
    return TerminalControlPosition(
        x = (offset.x.toFloat() / maxX).coerceIn(0f, 1f),
        y = (offset.y.toFloat() / maxY).coerceIn(0f, 1f),
    )
}

@Composable
internal fun TerminalControlColumn(
    centered: Boolean,
    controls: List<TerminalControlId>,
    modifier: Modifier = Modifier,
    content: @Composable (TerminalControlId) -> Unit,
) {
    val density = LocalDensity.current
    val columnWidthPx = with(density) { TermioGlass.floatingColumnWidth.roundToPx() }
    // The centered flag doubles as the orientation key, so centered and uncentered layouts keep
    // separate saved positions.
    val orientation = if (centered) TerminalControlOrientation.LANDSCAPE else TerminalControlOrientation.PORTRAIT
    val context = LocalContext.current
    val positionStore = remember {
        TerminalControlPositionStore(
            context.getSharedPreferences("termio_floating_positions", Context.MODE_PRIVATE),
        )
    }
    // Reloads every id's saved position whenever orientation changes; ids with nothing stored stay
    // absent and fall back to the default layout.
    val savedPositions = remember(orientation) {
        mutableStateMapOf<TerminalControlId, TerminalControlPosition>().apply {
            TerminalControlId.entries.forEach { id ->
                positionStore.load(id, orientation)?.let { this[id] = it }
            }
        }
    }
    // Drag deltas in progress are held in state, so the layout re-places a control while it moves
    // without saving anything.
    val dragTranslations = remember(orientation) { mutableStateMapOf<TerminalControlId, Offset>() }
    // This plain map is not observed state; it is rewritten on every placement and read only at
    // gesture start, as the drag origin.
    val placedOrigins = remember(orientation) { linkedMapOf<TerminalControlId, IntOffset>() }
    var layoutSize by remember { mutableStateOf(IntSize.Zero) }
    val touchSlop = LocalViewConfiguration.current.touchSlop
    Layout(
        modifier = modifier.onSizeChanged { layoutSize = it },
        content = {
            controls.forEach { id ->
                Box(
                    modifier = Modifier
                        .testTagId("terminal-control-hit-${id.name.lowercase()}")
                        .systemGestureExclusion()
                        .onGloballyPositioned { coordinates ->
                            val offset = coordinates.positionInParent()
                            // The recorded origin already includes any drag translation applied
                            // when the control was placed.
                            placedOrigins[id] = IntOffset(offset.x.roundToInt(), offset.y.roundToInt())
                        }
                        .pointerInput(id, orientation, layoutSize) {
                            // The pointerInput is keyed on layoutSize, so this gesture's clamping
                            // uses the current container size.
                            awaitEachGesture {
                                // Observe the raw press on the Initial pass; only movement past
                                // the touch slop is consumed, so short taps reach the child.
                                val down = awaitFirstDown(
                                    requireUnconsumed = false,
                                    pass = PointerEventPass.Initial,
                                )
                                // A press that arrives before the control has been placed starts
                                // no drag.
                                val origin = placedOrigins[id] ?: return@awaitEachGesture
                                var accumulated = Offset.Zero
                                var dragging = false
                                do {
                                    val event = awaitPointerEvent(PointerEventPass.Initial)
                                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                                    // Movement is counted even if the child consumed it; the
                                    // pre-slop movement stays in the total, so the control catches
                                    // up to the finger once dragging starts.
                                    accumulated += change.positionChangeIgnoreConsumed()
                                    // The release event's delta is added before the loop exits.
                                    if (!change.pressed) break
                                    // Once past the slop, dragging stays on, and every later
                                    // change is consumed so the child never sees the drag.
                                    if (!dragging && accumulated.getDistance() > touchSlop) dragging = true
                                    if (dragging) {
                                        change.consume()
                                        dragTranslations[id] = accumulated
                                    }
                                } while (true)
                                // A tap never sets dragging, so nothing is saved and no
                                // translation is left behind.
                                if (dragging && layoutSize != IntSize.Zero) {
                                    // Here size is the control's own size, so the bounds match the
                                    // clamp used in the layout.
                                    val maxX = (layoutSize.width - size.width).coerceAtLeast(0)
                                    val maxY = (layoutSize.height - size.height).coerceAtLeast(0)
                                    // For example, origin (900, 100), accumulated (50, -200), a
                                    // 1000x800 layout and a 100x300 control give (900, 0).
                                    val clamped = IntOffset(
                                        x = (origin.x + accumulated.x.roundToInt()).coerceIn(0, maxX),
                                        y = (origin.y + accumulated.y.roundToInt()).coerceIn(0, maxY),
                                    )
                                    // Continuing the example, (900/900, 0/500) gives the saved
                                    // position (1, 0).
                                    val position = terminalControlOffsetToPosition(clamped, layoutSize, size)
                                    positionStore.save(id, orientation, position)
                                    savedPositions[id] = position
                                    // Updating savedPositions and removing the translation
                                    // together lets the next layout place the control at its new
                                    // base with no extra offset.
                                    dragTranslations.remove(id)
                                }
                            }
                        },
                ) { content(id) }
            }
        },
    ) { measurables, constraints ->
        val placeables = measurables.map { it.measure(Constraints()) }
        // Constraints() leaves measurement unbounded, so these cell heights are each control's
        // natural size.
        val fallback = terminalControlColumnCenters(
            containerWidth = constraints.maxWidth,
            containerHeight = constraints.maxHeight,
            cellHeights = placeables.map { it.height },
            columnWidth = columnWidthPx,
            centered = centered,
        )
        val containerSize = IntSize(constraints.maxWidth, constraints.maxHeight)
        layout(constraints.maxWidth, constraints.maxHeight) {
            // Controls taller than the container are not placed, though they still take a slot in
            // fallback.
            placeables.forEachIndexed { index, placeable ->
                if (placeable.height > constraints.maxHeight) return@forEachIndexed
                val id = controls[index]
                val columnSize = IntSize(placeable.width, placeable.height)
                // The default top-left is the computed center minus half the control's size.
                val defaultOrigin = IntOffset(
                    fallback[index].x - columnSize.width / 2,
                    fallback[index].y - columnSize.height / 2,
                )
                val saved = savedPositions[id]
                val base = if (saved != null) {
                    terminalControlPositionToOffset(saved, containerSize, columnSize)
                } else defaultOrigin
                val drag = dragTranslations[id] ?: Offset.Zero
                // The final position is clamped inside the container, so neither a drag nor a
                // stale saved value can push a control off screen.
                placeable.placeRelative(
                    x = (base.x + drag.x.roundToInt()).coerceIn(0, (constraints.maxWidth - columnSize.width).coerceAtLeast(0)),
                    y = (base.y + drag.y.roundToInt()).coerceIn(0, (constraints.maxHeight - columnSize.height).coerceAtLeast(0)),
                )
            }
        }
    }
}

/**
 * Packs cells greedily into columns starting from the right edge and returns each cell's center.
 * For example, a 1000x800 container, heights [300, 300, 300] and columnWidth 100 give columns
 * [300, 300] and [300], with centers (950, 250), (950, 550) and (850, 400).
 */
internal fun terminalControlColumnCenters(
    containerWidth: Int,
    containerHeight: Int,
    cellHeights: List<Int>,
    columnWidth: Int,
    centered: Boolean,
): List<IntOffset> {
    val masks = mutableListOf<MutableList<Int>>()
    var height = 0
    cellHeights.forEach { cellHeight ->
        if (masks.isEmpty() || height + cellHeight > containerHeight) {
            masks += mutableListOf<Int>()
            height = 0
        }
        masks.last() += cellHeight
        height += cellHeight
    }
    val centerOverflow = masks.size > 1
    val result = mutableListOf<IntOffset>()
    masks.forEachIndexed { maskIndex, masked ->
        val centerX = containerWidth - maskIndex * columnWidth - columnWidth / 2
        // A single column is top-aligned unless centered is set, but with two or more columns each
        // one is centered vertically; a cell taller than the container gives a negative start.
        var y = if (centered || centerOverflow) (containerHeight - masked.sum()) / 2 else 0
        masked.forEach { cellHeight ->
            result += IntOffset(centerX, y + cellHeight / 2)
            y += cellHeight
        }
    }
    return result
}
