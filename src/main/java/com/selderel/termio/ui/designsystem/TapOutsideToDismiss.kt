/*
 * Clears focus on any tap in the modified area, detected by a tap-only pointer handler.
 */
package com.selderel.termio.ui.designsystem

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.pointerInput

/**
 * 点击该区域任意处时清除焦点（从而收起键盘）。
 *
 * 仅装 [detectTapGestures]，点击时调用 [FocusManager.clearFocus]。
 */
fun Modifier.tapOutsideToClearFocus(focusManager: FocusManager): Modifier = composed {
  pointerInput(Unit) {
    // A drag past touch slop cancels the tap, so scrolling does not clear focus.
    detectTapGestures(
      onTap = { focusManager.clearFocus() },
    )
  }
}
