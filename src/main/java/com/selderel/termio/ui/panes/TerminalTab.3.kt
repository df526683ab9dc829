package com.selderel.termio.ui.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.selderel.termio.network.RelayError
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.designsystem.glassSurface
import com.selderel.termio.ui.subscription.LocalPaywallPresenter
import kotlin.math.abs

/**
 * Compute where the floating disc should rest given the latest canvas size.
 *
 * When a saved fractional position exists the disc is at `fraction * (size - iconSize)`, with the
 * fraction clamped to `0..1`. Otherwise the disc falls back to its default alignment.
 */
fun floatingDiscRestingOffset(
    savedFraction: Offset?,
    stableSizePx: IntSize,
    iconSizePx: Float,
    defaultAlignment: androidx.compose.ui.Alignment,
    defaultPaddingXPx: Float,
    defaultPaddingYPx: Float,
    imeInsetPx: Float,
): Offset {
    // Clamped so a canvas smaller than the icon gives a zero range instead of a negative one. With
    // width 1080 and icon 168, maxX is 912.
    val maxX = (stableSizePx.width - iconSizePx).coerceAtLeast(0f)
    val maxY = (stableSizePx.height - iconSizePx).coerceAtLeast(0f)

    val nominal: Offset =
        if (savedFraction != null) {
            // Fractions are taken against the free range, not the full size, so 1.0 puts the disc
            // flush with the far edge. A saved x of 0.5 at maxX 912 gives 456.
            Offset(
                x = (savedFraction.x.coerceIn(0f, 1f) * maxX),
                y = (savedFraction.y.coerceIn(0f, 1f) * maxY),
            )
        } else {
            // Only the three Start alignments count as left. Every other alignment pins the disc
            // to the right edge minus the padding.
            val alignLeft = defaultAlignment == androidx.compose.ui.Alignment.TopStart ||
                defaultAlignment == androidx.compose.ui.Alignment.CenterStart ||
                defaultAlignment == androidx.compose.ui.Alignment.BottomStart
            val alignTop = defaultAlignment == androidx.compose.ui.Alignment.TopStart ||
                defaultAlignment == androidx.compose.ui.Alignment.TopEnd

            Offset(
                x = if (alignLeft) defaultPaddingXPx else stableSizePx.width - iconSizePx - defaultPaddingXPx,
                y = when {
                    alignTop -> defaultPaddingYPx
                    // BottomStart and BottomEnd fall through to the bottom-edge branch below.
                    !alignTop && defaultAlignment != androidx.compose.ui.Alignment.BottomStart &&
                        defaultAlignment != androidx.compose.ui.Alignment.BottomEnd ->
                        // Any other alignment: vertically centered, ignoring the padding.
                        (stableSizePx.height - iconSizePx) / 2f
                    else -> stableSizePx.height - iconSizePx - defaultPaddingYPx
                },
            )
        }

    // Keep the disc above the soft keyboard when IME is up.
    val nudged = Offset(
        x = nominal.x,
        y = (nominal.y - imeInsetPx).coerceAtLeast(0f),
    )
    return nudged
}

/**
 * Nudge an initial drag offset so the floating disc does not collide with another disc. Simple
 * linear probe: while the candidate lies within `iconSizePx` of an occupied disc on both axes,
 * push the disc straight down by `(iconSizePx + gapPx)` until a free spot appears (or the search
 * runs out).
 */
fun avoidDiscCollision(
    candidate: Offset,
    occupied: List<Offset>,
    iconSizePx: Float,
    gapPx: Float = 8f,
    maxAttempts: Int = 16,
): Offset {
    var resolved = candidate
    repeat(maxAttempts) {
        // An empty list returns the candidate unchanged. A maxAttempts of zero does the same
        // because the loop body never runs.
        if (occupied.isEmpty()) return resolved
        val collides = occupied.any { other ->
            discCollides(resolved, other, iconSizePx)
        }
        if (!collides) return resolved
        // Each probe moves the disc down by icon plus gap, so 48 and 8 give steps of 56. Nothing
        // here bounds y by the canvas height.
        resolved = resolved.copy(y = resolved.y + iconSizePx + gapPx)
    }
    // After maxAttempts probes the last position is returned even if it still overlaps.
    return resolved
}

/**
 * The comparison is strict, so discs exactly iconSizePx apart on either axis do not collide.
 */
private fun discCollides(a: Offset, b: Offset, iconSizePx: Float): Boolean =
    abs(a.x - b.x) < iconSizePx &&
        abs(a.y - b.y) < iconSizePx

/**
 * Opaque overlay that tells the user this tab cannot be opened on the current plan, and offers
 * a button to re-present the paywall sheet.
 */
@Composable
private fun TerminalPaywallOverlay(
    title: String,
    body: String,
    required: RelayError.PaywallRequired,
) {
    val presenter = LocalPaywallPresenter.current
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.60f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.82f)
                .clip(RoundedCornerShape(12.dp))
                .glassSurface()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleSmall.copy(
                    color = TermioTokens.fgPrimary(),
                ),
            )
            Text(
                text = body,
                style = TermioType.caption.copy(
                    color = TermioTokens.fgSecondary(),
                ),
            )
            Button(
                onClick = { presenter.presentIfNeeded(required) },
            ) { Text("Upgrade") }
        }
    }
}
