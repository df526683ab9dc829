package com.selderel.termio.ui.panes

import com.selderel.termio.store.PaneStore
import kotlinx.coroutines.CoroutineScope

// Coroutine block that reloads the pane list from the store.
@Suppress("FunctionName")
fun PanePickerScreenRefreshAction(paneStore: PaneStore): suspend CoroutineScope.() -> Unit = {
    paneStore.refresh()
}
