/*
 * Gives a top bar full width and a glass surface on the elevated background, then pads its content
 * below the status bar. Because the padding comes after glassSurface, the glass reaches up under
 * the status bar.
 */
package com.selderel.termio.ui.designsystem

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun Modifier.termioTopBarInsets(): Modifier = fillMaxWidth().glassSurface(
    background = TermioTokens.bgElevated(),
).windowInsetsPadding(WindowInsets.statusBars)
