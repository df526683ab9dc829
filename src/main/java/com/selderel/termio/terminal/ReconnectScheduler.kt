/*
 * Schedules delayed tasks that can be cancelled through a returned handle; shutdown does nothing
 * by default.
 */
package com.selderel.termio.terminal

/** 重连定时器抽象，默认实现为 [ExecutorReconnectScheduler]。*/
interface ReconnectScheduler {
    fun schedule(delayMs: Long, task: () -> Unit): Handle

    fun interface Handle {
        fun cancel()
    }

    fun shutdown() {}
}
