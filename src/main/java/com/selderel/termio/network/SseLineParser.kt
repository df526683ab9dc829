package com.selderel.termio.network

/**
 * Pure, stateful SSE parser: feed one line at a time, dispatch Frames to [onFrame].
 * - `:`-comment flushes any pending frame then continues.
 * - blank line dispatches a pending frame (then resets state).
 * - `event:` sets the event name; a new `event:` with prior data in-flight dispatches that frame first.
 * - `data:` accumulates lines with "\n" joins.
 * A frame is only dispatched when both an event name and data are present.
 */
class SseLineParser(private val onFrame: (SSEClient.Frame) -> Unit) {
    private var currentEvent: String? = null
    private var currentData: String? = null

    fun feed(line: String) {
        // Lines with any other prefix, such as `id:`, are ignored.
        when {
            // Pending data is flushed, but an event name with no data stays pending.
            line.startsWith(":") -> {
                if (currentData != null) dispatch()
            }
            // This also clears an event name that has no data, so it is dropped.
            line.isEmpty() -> {
                dispatch()
            }
            line.startsWith("event:") -> {
                if (currentData != null) dispatch()
                // A second `event:` with no data between simply replaces the name.
                currentEvent = line.removePrefix("event:").trim()
            }
            line.startsWith("data:") -> {
                // `trim` strips all surrounding whitespace, so "data:  a " yields "a".
                val value = line.removePrefix("data:").trim()
                currentData = if (currentData != null) "${currentData}\n$value" else value
            }
        }
    }

    /**
     * Call at end of stream to emit a last frame that lacks a trailing blank line.
     */
    fun finish() {
        dispatch()
    }

    private fun dispatch() {
        val event = currentEvent
        val data = currentData
        if (event != null && data != null) {
            onFrame(SSEClient.Frame(event = event, data = data))
        }
        currentEvent = null
        currentData = null
    }

    companion object {
        /** Convenience: parse a whole list of lines. */
        fun parseAll(lines: List<String>): List<SSEClient.Frame> {
            val out = mutableListOf<SSEClient.Frame>()
            val parser = SseLineParser { out.add(it) }
            for (line in lines) parser.feed(line)
            parser.finish()
            return out
        }
    }
}
