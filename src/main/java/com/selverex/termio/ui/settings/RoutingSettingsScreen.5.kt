package com.selverex.termio.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType

// Team header: a gradient badge with the team's initial beside the team name and active agent count.
@Composable
private fun TeamHeadSection(
    teamName: String,
    agentCount: Int,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = TermioSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TermioSpacing.md),
    ) {
        // Clip comes before background so the gradient is painted only inside the rounded corners;
        // swapping them would fill the square corners too.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(TermioRadius.sm))
                .background(
                    Brush.verticalGradient(
                        listOf(Color(0xFFE8814E), Color(0xFFBF5632))
                    )
                ),
            contentAlignment = Alignment.Center,
        ) {
            // take(1) yields an empty string for an empty name, leaving the badge blank;
            // Locale.ROOT keeps the uppercase result independent of the device locale.
            Text(
                text = teamName.take(1).uppercase(java.util.Locale.ROOT),
                style = TermioType.headingMd.copy(
                    color = Color.White,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                ),
            )
        }
        // Name and count are stacked left-aligned beside the badge.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.routing_team_name, teamName),
                style = TermioType.body.copy(
                    color = TermioTokens.fgPrimary(),
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                ),
            )
            // agentCount only fills the string's format argument; stringResource is not
            // plural-aware, so the wording stays the same for every count, including zero and one.
            Text(
                text = stringResource(R.string.routing_agents_active, agentCount),
                style = TermioType.caption.copy(color = TermioTokens.fgMuted()),
            )
        }
    }
}
