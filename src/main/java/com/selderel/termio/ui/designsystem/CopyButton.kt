package com.selderel.termio.ui.designsystem

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A small, flat, glyph-only copy button for reply bubbles.
 *
 *   - No container, no fill, no border — just a 20dp glyph.
 *   - On press it briefly swaps to a check mark (accent tint) for ~1.4s, then reverts.
 *   - Haptic: `.tap` on click (via [rememberTermioHaptics]), never on the copied revert.
 *
 * The 48dp touch target keeps a11y tap-able even though the glyph itself is small.
 */
@Composable
fun CopyButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = TermioTokens.fgMuted,
) {
    // Tied to composition, so a pending revert is cancelled if the button leaves the screen.
    val scope = rememberCoroutineScope()
    val haptics = rememberTermioHaptics()
    // Local UI state only. It is never reported back through onClick.
    var copied by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .size(TOUCH_TARGET)
            .clickable(
                onClick = {
                    onClick()
                    haptics.tap()
                    copied = true
                    scope.launch {
                        // The check mark shows for 1400 ms per click. Each click launches its own
                        // timer.
                        delay(1400)
                        copied = false
                    }
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The content description stays the same while the glyph changes, so screen readers
        // announce no copied state.
        Icon(
            imageVector = if (copied) Icons.Filled.Check else Icons.Filled.ContentCopy,
            contentDescription = stringResource(id = R.string.pane_copy_message),
            modifier = Modifier.size(GLYPH).testTag("copy-button-glyph"),
            tint = if (copied) TermioTokens.accent else color,
        )
    }
}

/**
 * Sized on the box, not the glyph, so the tappable area is 48dp while only 20dp is drawn.
 */
private val TOUCH_TARGET = 48.dp
private val GLYPH = 20.dp
