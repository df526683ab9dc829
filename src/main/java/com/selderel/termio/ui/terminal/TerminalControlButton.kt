/*
 * Draws one floating terminal control chosen by TerminalControlId and passes its taps to the
 * caller. Both branches share one pointer-input tap modifier. That modifier reads the newest
 * onClick through remembered updated state, so a recomposition with a new lambda changes the
 * action without restarting the gesture detector. The keyboard control builds its own bordered
 * disc inside a larger touch box. The settings control hands the selection flag and the tap
 * modifier to ControlKeyToolbarToggle.
 */
package com.selderel.termio.ui.terminal

import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import com.selderel.termio.R
import com.selderel.termio.ui.composer.ControlKeyToolbarToggle
import com.selderel.termio.ui.designsystem.TermioGlass
import com.selderel.termio.ui.designsystem.TermioRow
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.floatingDiscSurface
import com.selderel.termio.ui.testTagId

/**
 * One floating disc of the terminal control column. The keyboard disc takes the accent tint while
 * the raw keyboard is shown ([selected]). Taps are detected with a gesture handler, so the column's
 * drag handling, which watches the same pointer, still sees the press.
 */
@Composable
internal fun TerminalControlButton(
    controlId: TerminalControlId,
    selected: Boolean = false,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The gesture handler lives across recompositions, so it reads onClick through this state and
    // always calls the latest lambda, not the one captured on first composition.
    val currentOnClick by rememberUpdatedState(onClick)
    // Keyed on controlId alone: a new onClick does not restart tap detection, but switching the
    // control does.
    val tapModifier = Modifier.pointerInput(controlId) { detectTapGestures { currentOnClick() } }
    when (controlId) {
        // The outer box is the row's standard minimum height, larger than the visible disc, so
        // taps land anywhere in it while only the inner disc is drawn.
        TerminalControlId.KEYBOARD -> Box(
            modifier = modifier.size(TermioRow.standardMinHeight).then(tapModifier),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(TermioGlass.floatingDiscVisibleSize)
                    .clip(CircleShape)
                    .floatingDiscSurface()
                    .border(
                        TermioGlass.floatingDiscBorderWidth,
                        TermioTokens.borderSoft().copy(alpha = TermioGlass.floatingDiscBorderAlpha),
                        CircleShape,
                    )
                    .testTagId("raw-terminal-button"),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.Keyboard,
                    contentDescription = stringResource(R.string.pane_raw_terminal),
                    modifier = Modifier.size(TermioGlass.floatingDiscIconSize),
                    tint = if (selected) TermioTokens.accent() else TermioTokens.fgSecondary(),
                )
            }
        }
        // The caller's modifier comes first and the tap modifier is chained after it, so the
        // toggle gets the same tap detection as the keyboard disc.
        TerminalControlId.SETTINGS -> ControlKeyToolbarToggle(selected, modifier.then(tapModifier))
    }
}
