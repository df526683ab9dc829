/*
 * Adapts a per-entry span lambda to the grid's index-based span callback. It fetches the entry at
 * the index and passes it along with the span scope unchanged.
 */
package com.selderel.termio.ui.panes

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.selderel.termio.model.PaneEntry

internal class PaneGridSpan8(
    private val span: (LazyGridItemSpanScope, PaneEntry) -> GridItemSpan,
    private val items: List<PaneEntry>,
) : (LazyGridItemSpanScope, kotlin.Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: kotlin.Int): GridItemSpan {
        val item = items[index]
        return span(scope, item)
    }
}
