/*
 * Each function forwards only the task's id, plus the note and images when reopening, to the
 * store. All are suspend functions, so callers need a coroutine.
 */
package com.selderel.termio.ui.board

import com.selderel.termio.model.TaskItem
import com.selderel.termio.store.TaskBoardStore

internal suspend fun verifyTask(store: TaskBoardStore, current: TaskItem) {
    store.verify(current.id)
}

internal suspend fun reopenTask(
    store: TaskBoardStore,
    current: TaskItem,
    note: String,
    imgs: List<ByteArray>,
) {
    store.reopen(current.id, note, imgs)
}

internal suspend fun deleteTask(store: TaskBoardStore, current: TaskItem) {
    store.delete(current.id)
}
