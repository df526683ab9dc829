/*
 * Replaces the terminal view with a full-screen offline panel while `visible` is true, and renders
 * nothing otherwise. `OfflineBlockerOverlay` builds a last-seen line through `lastSeenLabel`, then
 * stacks an emblem, status text, a retry button and three numbered instructions drawn by
 * `SetupStep`. The only state is a remembered pressed flag that the button's click handler and its
 * content both read. A coroutine from the composition's scope clears that flag after a delay.
 */
package com.selderel.termio.ui.banners

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.ui.designsystem.SleepyMacGlyph
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.designsystem.glassSurface
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Not a banner: a full-screen replacement for the terminal viewport while the
 * Mac is offline ([visible]). Shows when the Mac was last seen and three setup
 * steps.
 *
 * The "Try Again" button fires [onRetry] and then shows a disabled state with a
 * CircularProgressIndicator for 3 seconds as press feedback.
 */
@Composable
fun OfflineBlockerOverlay(
    visible: Boolean,
    lastSeenMillis: Long?,
    nowMillis: Long = System.currentTimeMillis(),
    /** Optional diagnostic detail, e.g. the last SSH failure message. */
    detail: String? = null,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning before `remember` drops the pressed flag and the coroutine scope while hidden, so
    // the retry button starts enabled each time the overlay reappears.
    if (!visible) return

    // This scope is cancelled when the overlay leaves composition, which also cancels any pending
    // 3-second reset.
    val scope = rememberCoroutineScope()
    // True from a retry click until the delayed reset runs. It both disables the button and swaps
    // its label for a spinner.
    var pressedState by remember { mutableStateOf(false) }

    val bgBase = TermioTokens.bgBase
    val fgPrimary = TermioTokens.fgPrimary
    val fgSecondary = TermioTokens.fgSecondary
    val fgMuted = TermioTokens.fgMuted
    val accent = TermioTokens.accent

    // There is no timer here, so the label only changes when the caller recomposes. Each call
    // re-evaluates the default `nowMillis`.
    val lastSeenText = lastSeenLabel(lastSeenMillis, nowMillis)

    // At 0.96 alpha the backdrop hides almost all of what lies beneath.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(bgBase.copy(alpha = 0.96f)),
        contentAlignment = Alignment.Center,
    ) {
        // The 0.88 fraction leaves side margins around the centered content.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .padding(TermioSpacing.xxl),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(TermioSpacing.xl),
        ) {
            // Sleepy Mac illustration-ish emblem.
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(accent.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                SleepyMacGlyph(
                    color = accent,
                    zColor = accent.copy(alpha = 0.55f),
                    modifier = Modifier.size(44.dp),
                )
            }

            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
            ) {
                Text(
                    stringResource(R.string.pane_mac_offline),
                    style = TermioType.headingMd.copy(color = fgPrimary),
                )
                Text(lastSeenText, style = TermioType.bodySm.copy(color = fgSecondary))
                // Diagnostic detail, shown only when provided.
                if (detail != null) {
                    Text(detail, style = TermioType.caption.copy(color = fgMuted))
                }
            }

            // `enabled` already blocks clicks while busy. The early return also drops a click that
            // arrives before the button has recomposed as disabled. The flag is set before
            // `onRetry` runs, so the button is busy while the callback executes.
            Button(
                onClick = {
                    if (pressedState) return@Button
                    pressedState = true
                    onRetry()
                    // Keep the button in its busy state for 3 seconds.
                    scope.launch {
                        delay(3_000)
                        pressedState = false
                    }
                },
                enabled = !pressedState,
            ) {
                // The 16dp indicator with a 2dp stroke stands in for the label, so the button
                // stays roughly text-sized during the busy period.
                if (pressedState) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(stringResource(R.string.pane_try_again))
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(TermioRadius.md))
                    .glassSurface()
                    .padding(TermioSpacing.md),
                verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    stringResource(R.string.pane_how_to_fix),
                    style = TermioType.caption.copy(color = fgMuted),
                )
                // Step numbers are passed explicitly rather than taken from position, so
                // reordering these calls needs the numbers changed too.
                SetupStep(
                    number = 1,
                    stringResource(R.string.pane_setup_find_icon),
                )
                SetupStep(
                    number = 2,
                    stringResource(R.string.pane_setup_start_daemon),
                )
                SetupStep(
                    number = 3,
                    stringResource(R.string.pane_setup_install),
                )
            }
        }
    }
}

/**
 * Draws one instruction as a small numbered circle beside its text. `weight(1f)` gives the label
 * the remaining width so long text wraps instead of pushing the badge. `Alignment.Top` keeps the
 * badge level with the first line of wrapped text.
 */
@Composable
private fun SetupStep(number: Int, label: String) {
    val fgSecondary = TermioTokens.fgSecondary
    val fgMuted = TermioTokens.fgMuted
    val bgSunken = TermioTokens.bgSunken

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(18.dp)
                .clip(CircleShape)
                .background(bgSunken),
            contentAlignment = Alignment.Center,
        ) {
            Text(number.toString(), style = TermioType.caption.copy(color = fgMuted))
        }
        Text(
            label,
            modifier = Modifier.weight(1f),
            style = TermioType.caption.copy(color = fgSecondary),
        )
    }
}

/**
 * Must be composable because `stringResource` needs a composition. A null timestamp yields the
 * connection-lost text instead of any elapsed time.
 */
@Composable
private fun lastSeenLabel(lastSeenMillis: Long?, nowMillis: Long): String {
    if (lastSeenMillis == null) return stringResource(R.string.pane_connection_lost)
    // Integer division truncates to whole seconds. A timestamp later than `nowMillis` gives a
    // negative difference, which is clamped to 0 so the label reads zero seconds.
    val seconds = ((nowMillis - lastSeenMillis) / 1000).coerceAtLeast(0)
    return when {
        seconds < 60 -> stringResource(R.string.pane_last_seen_seconds, seconds)
        // Integer division truncates at each unit. For example, 125,000 ms elapsed gives 125 s,
        // which falls in this branch as 2 minutes. At 3599 s the label shows 59 minutes, and at
        // 3600 s it switches to 1 hour.
        seconds < 3600 -> stringResource(R.string.pane_last_seen_minutes, seconds / 60)
        else -> stringResource(R.string.pane_last_seen_hours, seconds / 3600)
    }
}
