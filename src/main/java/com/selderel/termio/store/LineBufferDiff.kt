/*
 * Computes the next line list of a scrolling terminal buffer from a full-screen snapshot, as a
 * pure function from State to Result. compute splits the snapshot into body and volatile status
 * lines, classifies the body change, finds the smallest scroll that lines the old body up with the
 * new one, and assigns ids so that surviving lines keep theirs. Result carries every field a
 * following State needs, plus statusFooter and bodyChange, which resolveFooter combines with a
 * cached footer and a streak count.
 */
package com.selderel.termio.store

/**
 * Pure diff step of [LineBuffer]: turns a new terminal snapshot into the next line list.
 *
 * Transient status lines ([VolatileStatusLine]) are kept out of the body and become the status
 * footer. The body is matched against the previous body: lines that scrolled off the top stay in
 * the history with their ids, lines still on screen keep their ids, new lines get fresh ids, and a
 * screen that no longer overlaps the previous one is repainted in place.
 */
object LineBufferDiff {
    /** A missing status line is bridged for this many frames before the footer is cleared. */
    const val FOOTER_CLEAR_FRAMES = 3

    /**
     * resolveFooter does not count COSMETIC frames toward clearing the footer; NONE and REAL
     * frames both count.
     */
    enum class BodyChange {
        /** The body lines are the same; only the footer may have changed. */
        NONE,

        /** Only styling (ANSI sequences) changed; the visible text is the same. */
        COSMETIC,

        /** The visible text of the body changed. */
        REAL,
    }

    /**
     * lines is assumed to end with the last body, so its tail of previousBody's size is the old
     * screen and everything before it is history.
     */
    data class State(
        val snapshot: String,
        val previousLines: List<String>,
        val previousVolatile: List<Boolean>,
        val lines: List<LineBuffer.Entry>,
        val nextId: Long,
        val maxLines: Int,
        val footerEnabled: Boolean,
        val repaintStreak: Int,
    )

    data class Result(
        val lines: List<LineBuffer.Entry>,
        val previousLines: List<String>,
        val previousVolatile: List<Boolean>,
        val nextId: Long,
        val statusFooter: List<String>,
        val bodyChange: BodyChange,
        val repaintStreak: Int,
    )

    /**
     * Matches CSI sequences, OSC strings ended by BEL or ESC backslash, and the remaining
     * two-character ESC sequences.
     */
    private val ansiSequence = Regex("\u001B\\[[0-?]*[ -/]*[@-~]|\u001B\\][^\u0007\u001B]*(?:\u0007|\u001B\\\\)|\u001B[@-Z\\\\-_]")

    /** [line] without ANSI escape sequences, for classifying and comparing text. */
    fun stripAnsiForClassification(line: String): String = line.replace(ansiSequence, "")

    /** The next state for [state]'s snapshot, or null when the snapshot repeats the previous one. */
    fun compute(state: State): Result? {
        /**
         * Trailing whitespace-only lines are dropped, so snapshots that differ only in trailing
         * blank rows count as repeats.
         */
        val snapshotLines = state.snapshot.split("\n").dropLastWhile { it.isBlank() }
        /**
         * The comparison uses raw lines, status lines included, so a change confined to the footer
         * still yields a Result, with bodyChange NONE.
         */
        if (snapshotLines == state.previousLines) return null
        val volatile = snapshotLines.map { VolatileStatusLine.isVolatile(it, state.footerEnabled) }
        val body = snapshotLines.filterIndexed { i, _ -> !volatile[i] }
        val footer = snapshotLines.filterIndexed { i, _ -> volatile[i] }
        /**
         * An index with no stored flag counts as body, so a flag list shorter than previousLines
         * drops no lines.
         */
        val previousBody = state.previousLines.filterIndexed { i, _ -> state.previousVolatile.getOrNull(i) != true }

        val bodyChange = when {
            body == previousBody -> BodyChange.NONE
            body.map(::stripAnsiForClassification) == previousBody.map(::stripAnsiForClassification) -> BodyChange.COSMETIC
            else -> BodyChange.REAL
        }

        // The previous body is the tail of the current lines; everything before it is history.
        val screenStart = (state.lines.size - previousBody.size).coerceAtLeast(0)
        /**
         * These are views; kept and screen below are built with `+`, which copies into new lists.
         */
        val history = state.lines.subList(0, screenStart)
        val oldScreen = state.lines.subList(screenStart, state.lines.size)
        // Smallest scroll that lines the rest of the previous body up with the top of the new one.
        val scroll = (0 until previousBody.size).firstOrNull { s ->
            val overlap = previousBody.size - s
            // Example: previous body [a, b, c], new body [b, c, d]; s = 0 fails on a vs b, s = 1
            // matches b and c, so scroll is 1. No match for any s, including an empty previous
            // body, leaves scroll null.
            overlap <= body.size && (0 until overlap).all { i -> previousBody[s + i] == body[i] }
        }
        var nextId = state.nextId
        /**
         * With a scroll, the first scroll entries of the old screen move into history with their
         * ids; with none, they are dropped and the new body reuses old ids by position, repainting
         * in place.
         */
        val kept = if (scroll != null) history + oldScreen.take(scroll) else history
        val screenBase = scroll ?: 0
        val screen = body.mapIndexed { i, text ->
            val old = oldScreen.getOrNull(screenBase + i)
            // In the example, b and c take the ids at old positions 1 and 2, while d finds no old
            // entry and gets a fresh id. The pre-increment makes the first fresh id state.nextId +
            // 1, and Result.nextId the last id handed out.
            LineBuffer.Entry(old?.id ?: ++nextId, text)
        }
        /**
         * Trims the oldest history first once the total passes maxLines.
         */
        val lines = (kept + screen).takeLast(state.maxLines)
        /**
         * repaintStreak counts consecutive frames with no overlap against a non-empty previous
         * body; any scroll, or an empty previous body, resets it to 0.
         */
        return Result(
            lines = lines,
            previousLines = snapshotLines,
            previousVolatile = volatile,
            nextId = nextId,
            statusFooter = footer,
            bodyChange = bodyChange,
            repaintStreak = if (scroll == null && previousBody.isNotEmpty()) state.repaintStreak + 1 else 0,
        )
    }

    /**
     * The footer to show and the new count of frames without a status line. A frame with status
     * lines shows them; a frame without keeps [cached] for up to [FOOTER_CLEAR_FRAMES] frames.
     * A cosmetic repaint does not count as a missing frame.
     */
    fun resolveFooter(
        projected: List<String>,
        cached: List<String>,
        bodyChange: BodyChange,
        noVolatileStreak: Int,
        enabled: Boolean,
    ): Pair<List<String>, Int> {
        if (!enabled) return Pair(emptyList(), 0)
        if (projected.isNotEmpty()) return Pair(projected, 0)
        // Example: with a streak of 2, a REAL frame without status lines reaches 3 and clears the
        // footer, while a COSMETIC frame keeps 2 and the cached footer.
        val streak = if (bodyChange == BodyChange.COSMETIC) noVolatileStreak else noVolatileStreak + 1
        return if (streak >= FOOTER_CLEAR_FRAMES) Pair(emptyList(), streak) else Pair(cached, streak)
    }
}
