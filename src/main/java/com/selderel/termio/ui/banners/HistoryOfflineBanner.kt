/*
 * Renders a collapsible banner that tells the user pane history is unavailable and offers a retry
 * control. The caller owns both flags: visible drives the expand and shrink animation, and
 * retrying switches the button between a text label and a spinning refresh icon while blocking
 * further clicks. onRetry is the only way the banner reports back, and the banner keeps no state
 * of its own.
 */
package com.selderel.termio.ui.banners

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.selderel.termio.R
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType

/**
 * Slim warning strip shown when pane history is unavailable, with a retry action.
 */
@Composable
fun HistoryOfflineBanner(
    visible: Boolean,
    retrying: Boolean,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Content is composed only while shown or animating out, so the colors, string and spin
    // transition below exist only then.
    AnimatedVisibility(
        visible = visible,
        enter = expandVertically(),
        exit = shrinkVertically(),
    ) {
        val statusWarn = TermioTokens.statusWarn()
        val fgMuted = TermioTokens.fgMuted()
        val accent = TermioTokens.accent()
        val s = stringResource(R.string.pane_history_unavailable)
        // Linear easing with restart gives a constant-speed turn of 360 degrees every 800 ms. At
        // 200 ms the angle is 90, and at 800 ms it jumps back to 0, which looks seamless because 0
        // and 360 degrees draw the same.
        val spinAngle by rememberInfiniteTransition(label = "history-retry-spin")
            .animateFloat(
                initialValue = 0f,
                targetValue = 360f,
                animationSpec = infiniteRepeatable(
                    animation = tween(800, easing = LinearEasing),
                    repeatMode = RepeatMode.Restart,
                ),
                label = "history-retry-angle",
            )
        // The caller's modifier is applied first, then a fixed 36 dp height and a 15 percent alpha
        // wash of the warning color. The merged semantics node is described by the same message as
        // the text, so the decorative icons carry no description of their own.
        Row(
            modifier
                .fillMaxWidth()
                .height(36.dp)
                .background(statusWarn.copy(alpha = 0.15f))
                .padding(horizontal = TermioSpacing.lg)
                .semantics(mergeDescendants = true) { contentDescription = s },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Filled.Warning,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = statusWarn,
            )
            // Weight 1 gives the message all the width the icon and button leave, keeping the
            // button at the end, and maxLines 1 keeps it to a single line inside the fixed row
            // height.
            Text(
                text = s,
                modifier = Modifier
                    .padding(start = TermioSpacing.sm)
                    .weight(1f),
                maxLines = 1,
                style = TermioType.caption.copy(color = fgMuted),
            )
            // onClick repeats the enabled check, so onRetry is not called while retrying is true.
            TextButton(
                onClick = { if (!retrying) onRetry() },
                enabled = !retrying,
            ) {
                if (retrying) {
                    // The refresh glyph spins while a retry is in flight.
                    Icon(
                        Icons.Filled.Refresh,
                        contentDescription = null,
                        modifier = Modifier
                            .size(16.dp)
                            .rotate(spinAngle),
                        tint = accent,
                    )
                } else {
                    // The idle label uses the same accent tint as the spinner, so the control
                    // keeps its color in both states.
                    Text(
                        stringResource(R.string.pane_history_retry),
                        color = accent,
                    )
                }
            }
        }
    }
}
