/*
 * Callback that launches a coroutine in the given scope to complete the task of the row's pane; an
 * exception from either store call puts its message into actionError.
 */
package com.selderel.termio.ui.crews

import androidx.compose.runtime.MutableState
import com.selderel.termio.model.SessionRow
import com.selderel.termio.store.SessionsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CompleteTaskAction(
    private val scope: CoroutineScope,
    private val store: SessionsStore,
    private val row: SessionRow,
    private val actionError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                store.crew.completeTask(row.paneId)
                // Skipped when completeTask throws, so the store reloads only after success.
                store.load()
            } catch (e: Exception) {
                actionError.value = e.message
            }
        }
    }
}
