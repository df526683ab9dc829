/*
 * Runs until cancelled, flipping the shared raw-terminal-mode flag on each tap so other readers
 * see the change.
 */
package com.selderel.termio.ui.panes

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectRawTerminalModeTaps(
    rawTerminalMode: MutableState<Boolean>
) {
    detectTapGestures(onTap = {
        rawTerminalMode.value = !rawTerminalMode.value
    })
}
