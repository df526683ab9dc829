/*
 * Watches a scrolling on/off flag. When it goes from scrolling to idle, followTail is set to true
 * only if the last visible item is at most one item from the end. wasScrolling keeps the previous
 * flag between emits.
 */
package com.selderel.termio.ui.terminal

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class ScrollingCollector(
    private val wasScrolling: Ref.BooleanRef,
    private val listState: LazyListState,
    private val followTail: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (wasScrolling.element && !value) {
            val info = listState.layoutInfo
            val lastVisible = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            // With 100 items and last visible index 98, 98 >= 98 holds and following resumes; an
            // empty list gives -1 >= -2, also true.
            val nearBottom = lastVisible >= info.totalItemsCount - 2
            followTail.value = nearBottom
        }
        wasScrolling.element = value
    }
}
