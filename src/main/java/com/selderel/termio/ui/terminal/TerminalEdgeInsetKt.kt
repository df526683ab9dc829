/*
 * Pads by window insets first, by default the horizontal display cutout, then by the clamped user
 * inset in dp on all four sides.
 */
package com.selderel.termio.ui.terminal

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun Modifier.terminalEdgeInset(
    rawDp: Int,
    insets: WindowInsets? = null
): Modifier {
    // A raw value of 6 pads by 4 dp, the first of the tied nearest options.
    return this
        .windowInsetsPadding(
            insets ?: WindowInsets.displayCutout.only(WindowInsetsSides.Horizontal)
        )
        .padding(TerminalEdgeInset.clamp(rawDp).dp)
}
