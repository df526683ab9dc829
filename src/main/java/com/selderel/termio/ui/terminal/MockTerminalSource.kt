/*
 * Supplies a fixed terminal screen through the SnapshotSource contract, with no network involved.
 * initialSnapshot returns the screen as sequence 1 at 80 columns. frames waits 400 ms, emits one
 * sequence-2 frame, then stays open until its collector is cancelled. Both screens come from
 * buildScreen and differ only in the context percentage, elapsed seconds and token count, so a
 * consumer can watch one frame replace the initial screen.
 */
package com.selderel.termio.ui.terminal

import com.selderel.termio.model.SnapshotStreamEvent
import com.selderel.termio.network.SnapshotInitial
import com.selderel.termio.store.SnapshotSource
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Generates a canned terminal snapshot, followed by one delayed updated frame.
 */
class MockTerminalSource : SnapshotSource {

    /**
     * Character 27 is the escape byte that starts each ANSI SGR color or bold sequence written by
     * buildScreen.
     */
    private val ESC = 27.toChar()

    private fun buildScreen(ctxPct: Int, sec: Int, tok: String): String = buildString {
        appendLine("Welcome to the Termio terminal")
        appendLine("${ESC}[1mBuild output:${ESC}[0m")
        appendLine("${ESC}[32m\u2713 compiled module${ESC}[0m  ${ESC}[34mapp:assembleDebug${ESC}[0m")
        appendLine("${ESC}[38;2;255;140;0m\u25cf truecolor orange run (38;2;255;140;0)${ESC}[0m")
        appendLine("${ESC}[33mwarning:${ESC}[0m 2 deprecations")
        appendLine("Docs: https://docs.example/guide")
        appendLine("\uF07C 3.1 Pro High  \uEE9C Pro  \uF0A3 superX  \uE725 main")
        appendLine(">")
        appendLine("  [Sonnet 4.6] | git: main")
        appendLine("Context [bar] $ctxPct% | 5h: 12% (3h 20m)")
        // This uses append rather than appendLine, so the screen text has no trailing newline.
        append("* Bootstrapping\u2026 (${sec}s \u00b7 \u2191 ${tok}k tokens \u00b7 thinking)")
    }

    override suspend fun initialSnapshot(): SnapshotInitial =
        SnapshotInitial(
            content = buildScreen(42, 3, "1.2"),
            seq = 1,
            cols = 80,
        )

    override fun frames(
        sinceSeq: () -> Int?,
        onReconnecting: (Boolean) -> Unit,
    ): Flow<SnapshotStreamEvent> = flow {
        delay(400)
        emit(
            SnapshotStreamEvent(
                content = buildScreen(43, 6, "1.5"),
                seq = 2,
                cols = 80,
            )
        )
        // Hold open until collection is cancelled
        awaitCancellation()
    }

    override suspend fun refresh(): String? = null
}
