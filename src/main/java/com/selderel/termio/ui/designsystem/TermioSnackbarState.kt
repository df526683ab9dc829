/*
 * Holds at most one snackbar message in Compose state, so each show replaces the current message
 * and the composables that read it recompose.
 */
package com.selderel.termio.ui.designsystem

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 全局 Snackbar 控制器；调用 [show] 显示一条消息。
 *
 * 设计原则：
 * - nextId 自增保证每条消息唯一 id；
 * - **单条覆盖**：后发消息直接替换前一条。
 */
class TermioSnackbarState {
    private var nextId: Long = 0L

    var current: TermioSnackbarMessage? by mutableStateOf(null)
        private set

    fun show(
        text: String,
        kind: TermioSnackbarKind = TermioSnackbarKind.SUCCESS,
        actionLabel: String? = null,
        onAction: (() -> Unit)? = null,
    ) {
        current = TermioSnackbarMessage(
            id = ++nextId,
            text = text,
            kind = kind,
            actionLabel = actionLabel,
            onAction = onAction,
        )
    }

    fun dismiss(id: Long) {
        // Matching the id keeps a stale dismiss from clearing a newer message: after ids 1 and
        // then 2, dismiss(1) leaves message 2 showing.
        if (current?.id == id) current = null
    }
}
