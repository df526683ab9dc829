/*
 * Lets the user long-press a LazyColumn row and drag it to a new place. rememberDragDropState
 * keeps one DragDropState per LazyListState, dragContainer feeds it pointer events, and
 * DraggableItem reads it to lift and translate the dragged row. The state holds the dragged index,
 * the row's offset when the drag began and the total finger movement. When the row's middle
 * crosses another visible row, onMove is called and the dragged index follows. onDragStart must
 * succeed first, since onDrag does nothing while no index is set.
 */
package com.selderel.termio.ui.projects

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.zIndex

/** Long-press drag reordering of a LazyColumn; the first [pinnedCount] items neither move nor take a drop. */
@Composable
internal fun rememberDragDropState(
    listState: LazyListState,
    pinnedCount: Int,
    onMove: (from: Int, to: Int) -> Unit,
): DragDropState {
    val currentOnMove by rememberUpdatedState(onMove)
    // Keyed on listState only; the lambda reads currentOnMove on each call, so a new onMove takes
    // effect without rebuilding the state mid-drag.
    val state = remember(listState) { DragDropState(listState) { from, to -> currentOnMove(from, to) } }
    state.pinnedCount = pinnedCount
    return state
}

internal class DragDropState(
    private val listState: LazyListState,
    private val onMove: (Int, Int) -> Unit,
) {
    var pinnedCount = 0
    var draggingItemIndex by mutableStateOf<Int?>(null)
        private set
    private var draggingItemDelta by mutableFloatStateOf(0f)
    private var draggingItemInitialOffset by mutableFloatStateOf(0f)

    private val draggingItemLayoutInfo: LazyListItemInfo?
        get() = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == draggingItemIndex }

    /** Translation of the dragged item from its laid-out place. */
    val draggingItemOffset: Float
        get() = draggingItemLayoutInfo?.let { draggingItemInitialOffset + draggingItemDelta - it.offset } ?: 0f

    fun onDragStart(offset: Offset): Boolean {
        val item = listState.layoutInfo.visibleItemsInfo.firstOrNull { offset.y.toInt() in it.offset..(it.offset + it.size) }
            ?: return false
        // Refusing a pinned row returns false, so dragContainer skips its onDragStart callback.
        if (item.index < pinnedCount) return false
        draggingItemIndex = item.index
        draggingItemInitialOffset = item.offset.toFloat()
        return true
    }

    fun onDragInterrupted() {
        draggingItemDelta = 0f
        draggingItemIndex = null
        draggingItemInitialOffset = 0f
    }

    fun onDrag(offset: Offset) {
        draggingItemDelta += offset.y
        val dragging = draggingItemLayoutInfo ?: return
        // Example: a row laid out at 200 px, size 100, dragged 60 px down gives start 260, end 360
        // and middle 310, and the visible row spanning 310 becomes the target. If the row is then
        // laid out at 300, the offset becomes 200 + 60 − 300 = −40, keeping it under the finger.
        val startOffset = dragging.offset + draggingItemOffset
        val endOffset = startOffset + dragging.size
        val middleOffset = startOffset + (endOffset - startOffset) / 2f
        val target = listState.layoutInfo.visibleItemsInfo.find { item ->
            middleOffset.toInt() in item.offset..(item.offset + item.size) && dragging.index != item.index
        } ?: return
        // A pinned row never takes a drop, so nothing moves above the pinned block.
        if (target.index < pinnedCount) return
        onMove(dragging.index, target.index)
        draggingItemIndex = target.index
    }
}

/** Attaches the long-press drag gesture of [state] to the list; [onDragStart] fires when a drag begins. */
internal fun Modifier.dragContainer(state: DragDropState, onDragStart: () -> Unit): Modifier =
    pointerInput(state) {
        detectDragGesturesAfterLongPress(
            onDrag = { change, offset ->
                change.consume()
                state.onDrag(offset)
            },
            onDragStart = { offset -> if (state.onDragStart(offset)) onDragStart() },
            onDragEnd = { state.onDragInterrupted() },
            onDragCancel = { state.onDragInterrupted() },
        )
    }

/** Wraps one list item so it follows the finger while it is the one being dragged. */
@Composable
internal fun LazyItemScope.DraggableItem(
    state: DragDropState,
    index: Int,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The dragged row draws above its neighbours and is moved inside graphicsLayer, which reads
    // the offset at draw time; the other rows animate as onMove reorders them.
    val dragging = index == state.draggingItemIndex
    val draggingModifier = if (dragging) {
        Modifier.zIndex(1f).graphicsLayer { translationY = state.draggingItemOffset }
    } else {
        Modifier.animateItem()
    }
    Column(modifier = modifier.then(draggingModifier), content = content)
}
