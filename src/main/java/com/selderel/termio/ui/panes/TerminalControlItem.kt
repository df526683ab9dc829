/*
 * Draws one terminal control per call, picking the content from the control id passed in, so an
 * instance can be used wherever a composable taking a TerminalControlId is expected. The keyboard
 * control flips a raw-mode state that the caller owns and also reads. The settings control shows
 * the control-key toolbar toggle and calls the caller's collapse callback. Any other id draws
 * nothing.
 */
package com.selderel.termio.ui.panes

import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import com.selderel.termio.ui.terminal.TerminalControlId
import com.selderel.termio.ui.testTagId

/**
 * The collapse flag is a plain value fixed when the instance is built, so a changed flag needs a
 * new instance. The callback is held as State so taps reach the latest lambda.
 */
class TerminalControlItem(
    private val rawTerminalMode: MutableState<Boolean>,
    private val controlKeysCollapsed: Boolean,
    private val toggleControlKeysCollapse: State<() -> Unit>,
) : @Composable (TerminalControlId) -> Unit {
    @Composable
    override operator fun invoke(control: TerminalControlId) {
        if (control == TerminalControlId.KEYBOARD) {
            // Tapping the floating keyboard disc switches raw terminal mode.
            Box(
                modifier = Modifier
                    .size(TermioRow.standardMinHeight)
                    .pointerInput(Unit) {
                        // The pointerInput key is Unit, so this block is not restarted on
                        // recomposition. It still works because it reads the state's value at tap
                        // time.
                        detectTapGestures {
                            // Each tap inverts the shared flag: false becomes true, and a second
                            // tap makes it false again.
                            rawTerminalMode.value = !rawTerminalMode.value
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // Taps land on the outer row-height box, while this inner box only draws the disc
                // at its own visible size.
                Box(
                    modifier = Modifier
                        .size(FLOATING_DISC_VISIBLE_SIZE)
                        .clip(CircleShape)
                        .floatingDiscSurface()
                        .border(
                            TermioGlass.floatingDiscBorderWidth,
                            TermioTokens.borderSoft().copy(alpha = 0.35f),
                            CircleShape,
                        )
                        .testTagId("raw-terminal-button"),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Keyboard,
                        contentDescription = stringResource(R.string.pane_raw_terminal),
                        modifier = Modifier.size(TermioGlass.floatingDiscIconSize),
                        tint = TermioTokens.fgSecondary(),
                    )
                }
            }
        }
        if (control == TerminalControlId.SETTINGS) {
            // The toggle is drawn from the captured collapse flag; the tap modifier below only
            // reports the tap upward.
            ControlKeyToolbarToggle(
                controlKeysCollapsed,
                Modifier.pointerInput(Unit) {
                    // Reading .value inside the tap calls whichever lambda the State holds now,
                    // not the one present when the gesture block first started.
                    detectTapGestures(onTap = { toggleControlKeysCollapse.value.invoke() })
                },
            )
        }
    }
}
