package com.selderel.termio.ui.image

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Process-wide flag marking a short trip out of the app to pick media
 * (photo picker / camera).
 *
 * [active] is exposed as a [StateFlow] so the UI can observe it.
 */
object MediaPickExcursion {

    private val _active = MutableStateFlow(false)
    val active: StateFlow<Boolean> = _active.asStateFlow()

    /**
     * Hard cap: the flag is dropped after this long even if [end] is never
     * called, so it can't stay set forever.
     */
    const val MAX_HOLD_MS: Long = 120_000L

    private var failsafe: Job? = null
    /**
     * SupervisorJob keeps the scope usable if one timer fails; timers resume on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Marks the excursion as started and (re)arms the failsafe timer. */
    fun begin() {
        _active.value = true
        // Cancel the earlier timer first, or a timer from a previous begin() could clear the flag
        // partway through this excursion.
        failsafe?.cancel()
        failsafe = scope.launch {
            delay(MAX_HOLD_MS)
            _active.value = false
        }
    }

    /** Ends the excursion and cancels the failsafe timer. */
    fun end() {
        failsafe?.cancel()
        failsafe = null
        _active.value = false
    }
}
