package com.selverex.termio.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.model.RoutingAgentConfig
import com.selderel.termio.model.RoutingDifficulty
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType

// Read-only row that shows a routing agent's label, its enabled state,
// weight and maximum difficulty.
@Composable
fun ReadOnlyAgentRow(label: String, agent: RoutingAgentConfig, modifier: Modifier = Modifier) {
    val fgPrimary = TermioTokens.fgPrimary()
    val fgMuted = TermioTokens.fgMuted()
    val statusOk = TermioTokens.statusOk()
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
    ) {
        // The 8dp dot repeats the enabled state as colour: the OK colour when on, the muted colour
        // at 40% alpha when off.
        Box(
            modifier = Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(
                    if (agent.enabled) statusOk
                    else fgMuted.copy(alpha = 0.4f),
                ),
        )
        // The label alone takes the leftover width, so the status values keep their natural size
        // at the end of the row and a long label is the part that gets squeezed.
        Text(
            text = label,
            style = TermioType.body.copy(
                color = fgPrimary,
                fontWeight = FontWeight.Medium,
            ),
            modifier = Modifier.weight(1f),
        )
        // Nested so the values use the wider md gap among themselves, while the outer row keeps
        // sm.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(TermioSpacing.md),
        ) {
            // A disabled agent shows only the "off" label, so its stored weight and maximum
            // difficulty are never displayed while it stays disabled.
            if (agent.enabled) {
                Text(
                    stringResource(R.string.routing_weight_value, agent.weight),
                    style = TermioType.bodySm.copy(color = fgPrimary),
                )
                // The stored maxDifficulty is shown through RoutingDifficulty's label, not as its
                // raw value.
                Text(
                    stringResource(R.string.routing_up_to, RoutingDifficulty.from(agent.maxDifficulty).label),
                    style = TermioType.bodySm.copy(color = fgMuted),
                )
            } else {
                Text(
                    stringResource(R.string.routing_off),
                    style = TermioType.bodySm.copy(color = fgMuted),
                )
            }
        }
    }
}
