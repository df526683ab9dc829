package com.selderel.termio.ui.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType

@Composable
private fun RealTerminalCrewChrome(visible: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // When hidden, nothing is emitted, so the chip reserves no layout space.
    if (!visible) return
    // Clip comes before clickable so the ripple stays inside the pill. Clickable comes before
    // padding so the padded area also takes taps. RoundedCornerShape(50) is 50 percent of the
    // height, which gives fully round ends.
    Row(
        modifier = modifier.clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha = .55f)).clickable(onClick = onClick).testTagId("real-terminal-crew-signal").padding(horizontal = 10.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Box(Modifier.size(6.dp).clip(CircleShape).background(TermioTokens.statusWarn))
        Text(stringResource(R.string.sweep_needs_you), style = TermioType.caption.copy(color = Color.White.copy(alpha = .9f), fontWeight = FontWeight.SemiBold))
    }
}

/**
 * Banner shown when a pane deeplink doesn't resolve to a live agent,
 * naming the pane and offering a dismiss button.
 *
 * Styled with the existing [TermioTokens.statusWarn] tokens so the banner
 * reads as an informational warning.
 */
@Composable
private fun DeepLinkUnresolvedBanner(
    paneName: String,
    onDismiss: () -> Unit,
) {
    val style = com.selderel.termio.ui.designsystem.TermioType.body.copy(
        color = com.selderel.termio.ui.designsystem.TermioTokens.fgSecondary,
    )
    // Modifier order matters here: the first padding acts as an outer margin, clip comes before
    // background so the fill is rounded, and the border reuses the clip shape so both outlines
    // match. The last padding insets the content inside that border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = com.selderel.termio.ui.designsystem.TermioSpacing.md,
                vertical = com.selderel.termio.ui.designsystem.TermioSpacing.sm,
            )
            .clip(RoundedCornerShape(com.selderel.termio.ui.designsystem.TermioRadius.md))
            .background(TermioTokens.statusWarn.copy(alpha = 0.16f))
            .border(
                width = 1.dp,
                color = TermioTokens.statusWarn.copy(alpha = 0.5f),
                shape = RoundedCornerShape(com.selderel.termio.ui.designsystem.TermioRadius.md),
            )
            .padding(
                horizontal = com.selderel.termio.ui.designsystem.TermioSpacing.md,
                vertical = com.selderel.termio.ui.designsystem.TermioSpacing.sm,
            )
            .testTagId("deeplink-unresolved-banner"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Weight 1f gives the text column all leftover width, which keeps the dismiss glyph at the
        // right edge even when the pane name is long.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(com.selderel.termio.R.string.pane_agent_unavailable),
                style = com.selderel.termio.ui.designsystem.TermioType.bodySm.copy(
                    color = com.selderel.termio.ui.designsystem.TermioTokens.fgPrimary,
                    fontWeight = FontWeight.Bold,
                ),
            )
            // paneName fills a format argument in the string resource.
            Text(
                text = stringResource(com.selderel.termio.R.string.pane_not_live, paneName),
                style = com.selderel.termio.ui.designsystem.TermioType.caption.copy(
                    color = com.selderel.termio.ui.designsystem.TermioTokens.fgSecondary,
                ),
            )
        }
        // The circle clip bounds the ripple, and padding after clickable enlarges the touch target
        // around the glyph.
        Text(
            text = "✕",
            modifier = Modifier
                .clip(CircleShape)
                .clickable(onClick = onDismiss)
                .padding(com.selderel.termio.ui.designsystem.TermioSpacing.sm),
            style = style,
        )
    }
}
