package com.selderel.termio.network

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Debounces the reconnecting signal with a grace timer:
 *
 * - `disconnected()`: start a [graceMs] timer; fire receiving=true only if it is
 *   NOT cancelled before it elapses, so short disconnect/reconnect cycles never
 *   surface.
 * - `connected()`: cancel any pending timer, clear the armed state and fire
 *   receiving=false.
 * - `cancel()`: cancel any pending timer and fire receiving=false only if a true
 *   was signalled.
 *
 * State is guarded by [lock] to settle the cancel-vs-fire race.
 */
class ReconnectSignalGate(
    private val graceMs: Long,
    private val scope: CoroutineScope,
    private val onSignal: (Boolean) -> Unit,
) {
    private var graceJob: Job? = null
    private var signalledReconnecting = false
    private val lock = Any()

    /**
     * Re-arming is skipped while a timer is pending or a true is already out, so repeated
     * disconnects fire at most one true.
     */
    fun disconnected() {
        synchronized(lock) {
            // Already signalled or a timer is already pending: nothing to (re)arm.
            if (signalledReconnecting || graceJob != null) return
            // A connected() cancelling the timer inside the grace window suppresses the signal entirely.
            graceJob = scope.launch {
                delay(graceMs)
                fire()
            }
        }
    }

    private fun fire() {
        synchronized(lock) {
            // connected() or cancel() nulls graceJob under the lock; if that lands after the delay
            // ends but before this lock, nothing fires.
            if (graceJob == null) return // cancelled exactly at the timer edge
            signalledReconnecting = true
            graceJob = null
        }
        // Runs outside the lock so the callback never holds it.
        onSignal(true)
    }

    /** Cancels any pending grace timer and always fires [onSignal](false). */
    fun connected() {
        synchronized(lock) {
            graceJob?.cancel()
            graceJob = null
            signalledReconnecting = false
        }
        onSignal(false)
    }

    /** Teardown: drops any pending timer; signals false only if a true was signalled. */
    fun cancel() {
        val shouldClear = synchronized(lock) {
            graceJob?.cancel()
            graceJob = null
            val was = signalledReconnecting
            signalledReconnecting = false
            was
        }
        // Teardown with no true shown emits nothing.
        if (shouldClear) onSignal(false)
    }
}
