/*
 * Shows a 36dp warning-tinted strip with a spinning refresh icon and a "reconnecting" caption that
 * slides open and closed as a boolean changes. A pure function derives that boolean from feed and
 * daemon status. Callers pass its result as `visible`. For example, a reconnecting feed whose
 * daemon is confirmed online gives false, so no banner shows.
 */
package com.selderel.termio.ui.banners

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType

/** Per-pane reconnect indicator. */
@Composable
fun ReconnectingBanner(
    visible: Boolean,
    modifier: Modifier = Modifier,
) {
    // The content, including the infinite transition, is composed only while visible or animating
    // out, so the spin runs only then. Expanding and shrinking the height push neighbouring
    // content instead of overlaying it.
    AnimatedVisibility(visible = visible, enter = expandVertically(), exit = shrinkVertically()) {
        val warn = TermioTokens.statusWarn
        val textColor = TermioTokens.fgMuted
        // This one string is both the visible caption and the merged accessibility description, so
        // screen readers announce a single label.
        val ariaLabel = stringResource(R.string.pane_reconnecting)
        val infinite = rememberInfiniteTransition(label = "reconnect-spin")
        // The angle runs linearly from 0 to 360 over 1000 ms and then restarts. Because 360 and 0
        // look the same, the restart shows no jump, giving one steady turn per second.
        val rotAngle by infinite.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing), RepeatMode.Restart),
            label = "reconnect-angle",
        )
        // The caller's modifier comes first in the chain, and the fixed size, 10% warning
        // background and padding follow it. `mergeDescendants` makes the row one accessibility
        // node.
        Row(
            modifier = modifier
                .fillMaxWidth()
                .height(36.dp)
                .background(warn.copy(alpha = 0.1f))
                .padding(horizontal = TermioSpacing.lg)
                .semantics(mergeDescendants = true) { contentDescription = ariaLabel },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null description avoids a duplicate announcement inside the merged row. Rotating
            // in graphicsLayer changes only drawing, not layout.
            Icon(
                imageVector = Icons.Filled.Refresh,
                contentDescription = null,
                modifier = Modifier
                    .size(14.dp)
                    .graphicsLayer { rotationZ = rotAngle },
                tint = warn,
            )
            Text(
                text = ariaLabel,
                modifier = Modifier.padding(start = TermioSpacing.sm),
                style = TermioType.caption.copy(color = textColor),
            )
            // The weighted spacer takes the leftover width, so the icon and text stay at the
            // start.
            Spacer(Modifier.weight(1f))
        }
    }
}

/** Per-pane reconnect banner visibility decision: shown while the feed is reconnecting,
 *  unless the active daemon is known to be offline or is confirmed online. */
fun shouldShowReconnectingBanner(
    feedIsReconnecting: Boolean,
    isActiveDaemonOffline: Boolean,
    isActiveDaemonConfirmedOnline: Boolean,
): Boolean = feedIsReconnecting && !isActiveDaemonOffline && !isActiveDaemonConfirmedOnline
