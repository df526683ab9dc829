/*
 * Buffers terminal output bytes and tells the caller through an Action what to do next. The caller
 * owns scheduling and flushing, and drain hands back the held bytes and clears them.
 */
package com.selderel.termio.ui.terminal

import java.io.ByteArrayOutputStream

/**
 * Collects terminal output so a burst is written to the page in one flush. In the background the
 * output is held up to a cap; past it the held output is dropped and the page is reseeded through a
 * reattach once the app is in the foreground again.
 */
internal class TerminalOutputBatcher(foreground: Boolean) {
    enum class Action { NONE, SCHEDULE, FLUSH_THEN_SCHEDULE, RESEED }

    var isForeground: Boolean = foreground
        private set
    private val pending = ByteArrayOutputStream()
    private var overflowed = false

    fun reset(foreground: Boolean) {
        pending.reset()
        overflowed = false
        isForeground = foreground
    }

    fun enqueue(data: ByteArray): Action {
        if (!isForeground) {
            if (overflowed) return Action.RESEED
            if (pending.size() + data.size > MAX_BACKGROUND_BYTES) {
                pending.reset()
                overflowed = true
                return Action.RESEED
            }
            pending.write(data)
            return Action.NONE
        }
        // The oversized chunk is not written here: on FLUSH_THEN_SCHEDULE the caller must drain,
        // then pass the same bytes to enqueueAfterFlush, or they are lost. For example, 60 KiB
        // held plus 8 KiB new is more than 64 KiB.
        if (pending.size() + data.size > MAX_BATCH_BYTES) return Action.FLUSH_THEN_SCHEDULE
        val wasEmpty = pending.size() == 0
        pending.write(data)
        return if (wasEmpty) Action.SCHEDULE else Action.NONE
    }

    fun enqueueAfterFlush(data: ByteArray) {
        pending.write(data)
    }

    fun drain(): ByteArray? {
        if (pending.size() == 0) return null
        val bytes = pending.toByteArray()
        pending.reset()
        return bytes
    }

    fun setForeground(foreground: Boolean): Action {
        isForeground = foreground
        if (!foreground) return Action.NONE
        // After a background overflow, returning to the foreground clears the flag and the buffer
        // and asks for one reseed; otherwise any held bytes get a flush scheduled.
        if (overflowed) {
            overflowed = false
            pending.reset()
            return Action.RESEED
        }
        return if (pending.size() > 0) Action.SCHEDULE else Action.NONE
    }

    private companion object {
        const val MAX_BATCH_BYTES = 64 * 1024
        const val MAX_BACKGROUND_BYTES = 2 * 1024 * 1024
    }
}
