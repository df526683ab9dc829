/*
 * Draws a small circular status indicator whose fill color is chosen by kind, except PAUSE, which
 * shows a muted pause glyph instead. When pulse is set, one infinite transition drives matching
 * alpha and scale animations, applied through a graphics layer so the dot pulses without changing
 * its layout size. Both forms expose the lowercase kind name as their accessibility description.
 */
package com.selderel.termio.ui.designsystem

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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 7dp status dot. When pulsing, fades to 0.5 alpha and scales 1→1.25 over 750ms, then reverses. */
@Composable
fun TermioStatusDot(
    kind: TermioStatusDotKind,
    pulse: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val color = when (kind) {
        TermioStatusDotKind.OK -> TermioTokens.statusOk
        TermioStatusDotKind.WARN -> TermioTokens.statusWarn
        TermioStatusDotKind.ERR -> TermioTokens.statusErr
        TermioStatusDotKind.INFO -> TermioTokens.statusInfo
        TermioStatusDotKind.PAUSE -> TermioTokens.fgMuted
    }

    // PAUSE returns before the transition is created, so it never animates, even when pulse is
    // true.
    if (kind == TermioStatusDotKind.PAUSE) {
        // Rendered as a paused glyph rather than a filled dot.
        androidx.compose.material3.Text(
            text = "⏸",
            modifier = modifier.semantics { contentDescription = kind.name.lowercase() },
            color = TermioTokens.fgMuted,
            fontSize = 9.sp,
        )
        return
    }

    val infinite = rememberInfiniteTransition(label = "dot-pulse")
    // With pulse false, the initial and target values are both 1f, so the transition keeps running
    // but holds a constant value; with pulse true, a full cycle is 1→0.5→1 over 1500ms.
    val alpha by infinite.animateFloat(
        initialValue = 1f,
        targetValue = if (pulse) 0.5f else 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 750),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "dot-alpha",
    )
    val scale by infinite.animateFloat(
        initialValue = 1f,
        targetValue = if (pulse) 1.25f else 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 750),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "dot-scale",
    )

    // The graphics layer comes before clip and background, so scaling enlarges only what is drawn:
    // at 1.25 the 7dp dot draws about 8.75dp wide while layout still reserves 7dp, so it can spill
    // over neighbors.
    Box(
        modifier = modifier
            .size(7.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale; this.alpha = alpha }
            .clip(CircleShape)
            .background(color)
            .semantics { contentDescription = kind.name.lowercase() },
    )
}
