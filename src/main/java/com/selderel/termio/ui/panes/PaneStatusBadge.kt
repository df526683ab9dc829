/*
 * Draws a small circular status badge for a pane, picked by its PaneStatus. Thinking and Awaiting
 * go through PulsingDot, which drives alpha and scale from one infinite transition. Idle draws a
 * plain muted dot directly. Every path uses the same 10 dp circle, so badges line up whatever the
 * status.
 */
package com.selderel.termio.ui.panes

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.selderel.termio.model.PaneStatus
import com.selderel.termio.ui.designsystem.TermioTokens

// ===== Status badge =====

@Composable
fun PaneStatusBadge(status: PaneStatus, modifier: Modifier = Modifier) {
    // Each branch passes the caller's modifier through, so outer sizing or padding still applies.
    when (status) {
        is PaneStatus.Thinking -> PulsingDot(color = TermioTokens.statusOk, modifier = modifier)
        is PaneStatus.Awaiting -> PulsingDot(color = TermioTokens.statusInfo, animated = false, modifier = modifier)
        is PaneStatus.Idle -> Box(
            modifier = modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(TermioTokens.fgMuted),
        )
    }
}

/**
 * With animated false both targets equal 1f, so the transition still runs but the values never
 * change.
 */
@Composable
private fun PulsingDot(color: Color, animated: Boolean = true, modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "pane-dot-pulse")
    // Alpha eases from 1 to 0.5 over 750 ms, then reverses, so one full cycle takes 1.5 s.
    val alpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = if (animated) 0.5f else 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 750),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pane-dot-alpha",
    )
    // This uses the same spec as alpha, so scale peaks at 1.25 just as alpha bottoms at 0.5.
    val scale by transition.animateFloat(
        initialValue = 1f,
        targetValue = if (animated) 1.25f else 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 750),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pane-dot-scale",
    )
    // Scale is applied before clip and background, so the circle grows on screen while its layout
    // size stays 10 dp.
    Box(
        modifier = modifier
            .size(10.dp)
            .scale(scale)
            .clip(CircleShape)
            .background(color.copy(alpha = alpha)),
    )
}
