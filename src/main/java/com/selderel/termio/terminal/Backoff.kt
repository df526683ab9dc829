/*
 * Computes a capped exponential reconnect delay with jitter from an attempt number.
 */
package com.selderel.termio.terminal

/** 指数退避（有上限），实际延迟在上限后值的 50%–100% 间抖动。jitter 可注入。*/
class Backoff(
    private val baseMs: Long = 500,
    private val capMs: Long = 8_000,
    private val factor: Double = 2.0,
    private val jitter: () -> Double = { Math.random() },
) {
    fun delayMs(attempt: Int): Long {
        val exp = (baseMs * Math.pow(factor, attempt.coerceAtLeast(0).toDouble())).toLong().coerceAtMost(capMs)
        val capped = exp.coerceAtLeast(baseMs)
        val half = capped / 2
        // Attempt 3 with the defaults: 500*8=4000, so half is 2000 and the result is 2000–4000 ms.
        return half + (jitter().coerceIn(0.0, 1.0) * half).toLong()
    }
}
