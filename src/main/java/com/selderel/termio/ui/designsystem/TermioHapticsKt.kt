/*
 * Gives composables a haptics scope bound to the current host View, rebuilt only when that View
 * changes.
 */
@file:JvmName("TermioHapticsKt")

package com.selderel.termio.ui.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView

@Composable
fun rememberTermioHaptics(): TermioHapticsScope {
    val view = LocalView.current
    return remember(view) { TermioHapticsScope(view) }
}
