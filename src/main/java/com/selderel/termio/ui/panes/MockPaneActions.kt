/*
 * Answers pane commands with fixed success results; killPane, spawnAgent and focusPane first call
 * writable(), which throws in read-only mode, while resizeWindow never checks.
 */
package com.selderel.termio.ui.panes

import com.selderel.termio.model.WindowResizeResult
import com.selderel.termio.store.KillResult
import com.selderel.termio.store.PaneActions

class MockPaneActions(private val readOnly: Boolean = false) : PaneActions {

    private fun writable() {
        if (readOnly) throw IllegalStateException(
            "Demo mode is read-only — no command was sent."
        )
    }

    override suspend fun killPane(paneId: String, force: String?): KillResult {
        writable()
        return KillResult.Ok
    }

    override suspend fun spawnAgent(referencePaneId: String, model: String): String? {
        writable()
        // Every spawn returns the same pane id, so repeated spawns cannot be told apart.
        return "%mock-spawn"
    }

    // Reports a successful resize without doing anything.
    override suspend fun resizeWindow(
        paneId: String, cols: Int?, rows: Int?, mode: String, daemonId: Int?,
    ) = WindowResizeResult(ok = true, cols = cols, rows = rows, mode = mode)
    override suspend fun focusPane(paneId: String) = writable()
}
