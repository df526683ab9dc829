/*
 * Board selection, focus, scroll position and per-task expansion held as Compose state, so each
 * change recomposes the views that read it.
 */
package com.selderel.termio.ui.board

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap

/** 看板页面的可变 UI 状态（选中/展开/聚焦）。 */
class BoardUiState(
    val listState: LazyListState,
    val expanded: SnapshotStateMap<String, Boolean>,
) {
    /**
     * Null means no task is selected.
     */
    var selectedTaskId by mutableStateOf<String?>(null)
    /**
     * Null means no task has focus; kept apart from selection, so the two can differ.
     */
    var focusedTaskId by mutableStateOf<String?>(null)
}
