/*
 * Renders a compact pill in the header that shows the relay round-trip time, driven by
 * LatencyStore's flows. It reads showInHeader first and draws nothing when that is false.
 * Otherwise it starts the store's pinging for as long as the badge is composed, then reads
 * latestRttMs and status to choose the number and the dot color. The row clips to a pill, paints a
 * glass background and a thin border, and exposes one spoken description built from the same rtt
 * value.
 */
package com.selderel.termio.ui.designsystem

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selderel.termio.store.LatencyStatus
import com.selderel.termio.store.LatencyStore
import com.selderel.termio.ui.settings.LatencyStopEffect

@Composable
fun LatencyBadge(store: LatencyStore, modifier: Modifier = Modifier) {
    val showInHeader by store.showInHeader.collectAsState()
    // Returning here also drops the DisposableEffect below from composition, so hiding the badge
    // disposes it.
    if (!showInHeader) return
    // While the badge shows, the store pings as it does for Settings' list.
    val scope = rememberCoroutineScope()
    // Keyed on store, so a different store disposes the old effect and starts the new one.
    DisposableEffect(store) {
        store.start(scope)
        // The value LatencyStopEffect returns is this effect's dispose result, which runs when the
        // badge leaves composition or the key changes.
        LatencyStopEffect(store)
    }
    val rtt by store.latestRttMs.collectAsState()
    val status by store.status.collectAsState()
    // The when covers all four LatencyStatus values; UNKNOWN falls back to the muted foreground
    // color.
    val dotColor = when (status) {
        LatencyStatus.GOOD -> TermioTokens.statusOk
        LatencyStatus.OK -> TermioTokens.statusWarn
        LatencyStatus.SLOW -> TermioTokens.statusErr
        LatencyStatus.UNKNOWN -> TermioTokens.fgMuted
    }
    // Read outside drawBehind, which is not a composable scope.
    val borderSoft = TermioTokens.borderSoft
    // toInt truncates, so an rtt of 42.7 is read as "Relay latency 42 milliseconds".
    val accessibilityLabel = rtt?.let { "Relay latency ${it.toInt()} milliseconds" }
        ?: "Relay latency unknown"

    Row(
        modifier = modifier
            .semantics(mergeDescendants = false) {
                // With mergeDescendants false, the Text children keep their own semantics
                // alongside this label.
                contentDescription = accessibilityLabel
            }
            .clip(RoundedCornerShape(50))
            .glassSurface(background = TermioTokens.bgElevated.copy(alpha = 0.85f))
            .drawBehind {
                // A corner radius of half the height makes the 0.5dp border follow the pill shape
                // set by the 50 percent clip.
                drawRoundRect(
                    color = borderSoft.copy(alpha = 0.25f),
                    cornerRadius = CornerRadius(size.height / 2),
                    style = Stroke(width = 0.5.dp.toPx()),
                )
            }
            .padding(horizontal = 5.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        androidx.compose.foundation.Canvas(modifier = Modifier.size(5.dp)) {
            drawCircle(color = dotColor)
        }
        Spacer(Modifier.width(3.dp))
        if (rtt != null) {
            // The !! is needed because a delegated property cannot be smart-cast after the null
            // check.
            Text(
                text = "${rtt!!.toInt()}",
                color = TermioTokens.fgPrimary,
                fontSize = 7.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text("ms", color = TermioTokens.fgMuted, fontSize = 7.sp)
        } else {
            // The dash stands in for the number and the "ms" unit while no rtt is known.
            Text("—", color = TermioTokens.fgMuted, fontSize = 7.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
