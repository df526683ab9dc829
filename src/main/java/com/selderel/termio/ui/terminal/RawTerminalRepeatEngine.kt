package com.selderel.termio.ui.terminal

import kotlinx.coroutines.delay

/**
 * Hold-to-repeat engine.
 *
 * Timings:
 *  - initial delay  ≈ [DEFAULT_INITIAL_DELAY_MS] ms
 *  - repeat tick    ≈ [DEFAULT_TICK_MS] ms
 *  - repeat cap     ≤ [DEFAULT_REPEAT_CAP] sends per hold
 *  - all sends are paced by the tick interval
 *
 * Example:
 *
 * ```kotlin
 * RawTerminalRepeatEngine.run(action = { onSendBytes(bytes) })
 * ```
 *
 * `run` is a `suspend` function; cancelling the calling coroutine stops it.
 */
object RawTerminalRepeatEngine {

    const val DEFAULT_INITIAL_DELAY_MS = 400L
    const val DEFAULT_TICK_MS = 120L
    const val DEFAULT_REPEAT_CAP = 400

    /**
     * Suspends, then fires [action] repeatedly at [tickMs] intervals.
     * Cancellable by cancelling the calling coroutine.
     *
     * @param initialDelayMs delay before first repeat
     * @param tickMs         interval between repeats
     * @param repeatCap      max repeat count
     * @param action         called for each repeat tick
     */
    suspend fun run(
        initialDelayMs: Long = DEFAULT_INITIAL_DELAY_MS,
        tickMs: Long = DEFAULT_TICK_MS,
        repeatCap: Int = DEFAULT_REPEAT_CAP,
        action: () -> Unit,
    ) {
        // No action runs until the initial delay has elapsed. Cancellation during any delay stops
        // the loop.
        delay(initialDelayMs)
        // With the defaults, up to 400 sends at 120 ms spacing take about 0.4 s + 48 s. A
        // repeatCap of 0 or less sends nothing.
        repeat(repeatCap) {
            action()
            delay(tickMs)
        }
    }
}
