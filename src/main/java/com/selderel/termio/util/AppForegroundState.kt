/*
 * Keeps one process-wide foreground flag, true until set changes it; callers read it directly,
 * observe it as a flow, or suspend until it is true.
 */
package com.selderel.termio.util

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * 进程级前后台状态。
 */
object AppForegroundState {
    private val _foreground = MutableStateFlow(true)
    fun isForeground(): Boolean = _foreground.value

    /** 同 [isForeground] 但暴露为 [StateFlow]。 */
    val foreground = _foreground.asStateFlow()

    fun set(foreground: Boolean) {
        _foreground.value = foreground
    }

    /** 挂起直到 App 回到前台；已在前台时立即返回。 */
    suspend fun awaitForeground() {
        // StateFlow replays its current value, so this returns at once when the flag is already
        // true.
        _foreground.first { it }
    }
}
