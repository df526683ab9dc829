/*
 * Wraps a composable lambda so it can be invoked as a composable object.
 */
package com.selderel.termio.ui.terminal

import androidx.compose.runtime.Composable

private class TerminalWithFooterContent(
    private val terminalWithFooter: @Composable () -> Unit,
) {
    @Composable
    operator fun invoke() {
        terminalWithFooter()
    }
}
