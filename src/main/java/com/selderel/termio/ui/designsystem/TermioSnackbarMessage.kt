/*
 * Holds one snackbar message and works out how long it stays on screen from its kind and action.
 */
package com.selderel.termio.ui.designsystem

/**
 * 全局 Snackbar 数据结构。id 用于区分先后发出的不同消息。
 */
data class TermioSnackbarMessage(
    val id: Long,
    val text: String,
    val kind: TermioSnackbarKind,
    val actionLabel: String? = null,
    val onAction: (() -> Unit)? = null,
) {
    /** 带操作的消息不自动消失（返回 null）；错误 5s，其余 3s。 */
    fun autoDismissDurationMs(): Long? = when {
        // This case is checked first, so an ERROR message with an action also returns null.
        onAction != null -> null
        kind == TermioSnackbarKind.ERROR -> 5_000L
        else -> 3_000L
    }
}
