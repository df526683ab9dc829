/*
 * Renders a collapsible warning strip saying how long the Mac has been unreachable, with an
 * optional retry action. The composable only lays out and animates the strip, and offlineLabel
 * picks the wording from the reason code, the offline timestamp and the current time. Because
 * nowMs defaults to the clock read at composition, the minute count changes only when the caller
 * recomposes or passes a fresh nowMs.
 */
package com.selderel.termio.ui.banners

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType

/**
 * Slim banner shown when the Mac is offline:
 *   - icon: warning triangle in the warn status color
 *   - text: "Mac last seen Xm ago" with an optional retry button on the right
 *   - height: 36dp, caption typography, slide in/out via AnimatedVisibility
 */
@Composable
fun OfflineModeBanner(
    visible: Boolean,
    offlineSinceMs: Long?,
    nowMs: Long = System.currentTimeMillis(),
    reason: String? = null,
    onRetry: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier goes on the inner Row, not here, so it shapes the banner only while it
    // is shown.
    AnimatedVisibility(
        visible = visible,
        enter = expandVertically(),
        exit = shrinkVertically(),
    ) {
        // Computed once and used both as the visible text and as the merged accessibility
        // description.
        val text = offlineLabel(offlineSinceMs, nowMs, reason)
        val bg = TermioTokens.statusWarn.copy(alpha = 0.15f)
        val fg = TermioTokens.fgMuted
        Row(
            modifier = modifier
                .fillMaxWidth()
                .height(36.dp)
                .background(bg)
                .padding(horizontal = TermioSpacing.lg)
                .semantics(mergeDescendants = true) { contentDescription = text },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Filled.Warning,
                contentDescription = null,
                tint = TermioTokens.statusWarn,
                modifier = Modifier.size(14.dp),
            )
            Text(
                text = text,
                modifier = Modifier.padding(start = TermioSpacing.sm),
                style = TermioType.caption.copy(color = fg),
            )
            // The weighted spacer takes the leftover width, which pushes the retry button to the
            // far right.
            Spacer(modifier = Modifier.weight(1f))
            // With no callback there is no button, and the banner shows just the icon and label.
            if (onRetry != null) {
                TextButton(
                    onClick = onRetry,
                ) {
                    Text(text = "Retry", style = TermioType.caption, color = TermioTokens.statusWarn)
                }
            }
        }
    }
}

/**
 * The checks run in priority order: the reason code wins, then a missing timestamp, then the
 * elapsed minutes.
 */
private fun offlineLabel(offlineSinceMs: Long?, nowMs: Long, reason: String?): String {
    // Specific copy for an account with no paired Mac.
    if (reason == "no_daemon_for_account") return "No computer paired to this account"
    if (offlineSinceMs == null) return "Mac is unreachable — showing cached data"
    // Integer division floors to whole minutes, so 90 000 ms gives 1 and 30 000 ms gives 0. A
    // timestamp ahead of nowMs is clamped to 0.
    val diff = ((nowMs - offlineSinceMs) / 60_000L).coerceAtLeast(0)
    // Under one minute offline, the generic unreachable text is shown instead of a count.
    if (diff < 1L) return "Mac unreachable — showing cached data"
    if (diff == 1L) return "Mac last seen 1 min ago"
    return "Mac last seen ${diff}m ago"
}
