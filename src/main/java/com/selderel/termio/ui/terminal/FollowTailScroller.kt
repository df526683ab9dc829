/*
 * Collects item-count updates and, while followTail is true and the list has items, jumps to the
 * last item at offset zero. The count comes from the list's current layout info, not from the
 * emitted value.
 */
package com.selderel.termio.ui.terminal

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class FollowTailScroller(
    private val listState: LazyListState,
    private val followTail: MutableState<Boolean>,
) : FlowCollector<Int> {
    override suspend fun emit(totalItems: Int) {
        val layoutInfo = listState.layoutInfo
        val count = layoutInfo.totalItemsCount
        if (followTail.value && count > 0) {
            listState.scrollToItem(index = count - 1, scrollOffset = 0)
        }
    }
}
