/*
 * Runs reconnect tasks on one daemon thread, so tasks run one at a time and never keep the JVM
 * alive.
 */
package com.selderel.termio.terminal

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class ExecutorReconnectScheduler : ReconnectScheduler {
    private val exec: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "termio-terminal-reconnect").apply { isDaemon = true }
    }

    override fun schedule(delayMs: Long, task: () -> Unit): ReconnectScheduler.Handle {
        val f = exec.schedule(Runnable { task() }, delayMs, TimeUnit.MILLISECONDS)
        // Cancelling passes false, so a running task isn't interrupted, while shutdownNow
        // interrupts it and drops queued ones.
        return ReconnectScheduler.Handle { f.cancel(false) }
    }

    override fun shutdown() {
        exec.shutdownNow()
    }
}
