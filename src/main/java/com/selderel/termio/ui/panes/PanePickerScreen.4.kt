package com.selderel.termio.ui.panes

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.testTagId

// Header row of the pane picker: the title, the optional pane count, the edit and add
// actions, and the daemon chip or connected machine name.
@Composable
private fun Header(
    count: Int,
    name: String?,
    showDaemon: Boolean,
    daemonLabel: String?,
    onDaemonClick: () -> Unit,
    onAddClick: () -> Unit,
    editing: Boolean,
    onEditClick: () -> Unit,
) {
    val colors = TermioTokens
    Row(
        modifier =
        Modifier
            .fillMaxWidth()
            .padding(horizontal = TermioSpacing.lg)
            .padding(top = TermioSpacing.md),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.panes_switch),
            modifier = Modifier.testTagId("panes-header-title"),
            style = TermioType.headingSm.copy(color = colors.fgPrimary),
        )
        // Count is shown only when positive, so zero or negative counts hide it together with its
        // spacer.
        if (count > 0) {
            Spacer(Modifier.width(TermioSpacing.sm))
            Text(
                stringResource(R.string.pane_parenthesized_count, count),
                style = TermioType.bodySm.copy(color = colors.fgSecondary),
            )
        }
        // Weighted spacer takes all leftover width, pushing the edit and add actions and the chip
        // or name to the trailing edge despite Arrangement.Start.
        Spacer(Modifier.weight(1f))
        // Test tag switches with editing, but the glyph tag stays the same in both states.
        PaneHeaderAction(
            if (editing) PaneHeaderGlyph.DONE else PaneHeaderGlyph.EDIT,
            stringResource(if (editing) R.string.action_done else R.string.action_edit),
            colors.accent,
            if (editing) "panes-header-done" else "panes-header-edit",
            "panes-header-edit-glyph",
            onEditClick,
        )
        PaneHeaderAction(
            PaneHeaderGlyph.ADD,
            stringResource(R.string.pane_create_a11y),
            colors.accent,
            "create-agent-picker",
            "panes-header-add-glyph",
            onAddClick,
        )
        Spacer(Modifier.width(TermioSpacing.sm))
        // When showDaemon is true the chip replaces the machine name entirely, so name is ignored
        // even if set.
        if (showDaemon) {
            // A null daemonLabel falls back to the pane_mac string; an empty one is shown as is.
            val label = daemonLabel ?: stringResource(R.string.pane_mac)
            Text(
                text = label,
                modifier =
                Modifier
                    .clip(RoundedCornerShape(TermioRadius.xl))
                    .drawBehind {
                        // Border is drawn on the clipped bounds before padding is applied, so it
                        // wraps the padded chip; clickable also sits before padding, so the whole
                        // padded chip is the touch area.
                        drawRoundRect(
                            color = colors.borderSoft,
                            cornerRadius = CornerRadius(TermioRadius.xl.toPx()),
                            style = Stroke(width = 0.5.dp.toPx()),
                        )
                    }
                    .clickable { onDaemonClick() }
                    .padding(horizontal = TermioSpacing.sm, vertical = TermioSpacing.xs)
                    .testTagId("daemon-chip"),
                style = TermioType.bodySm.copy(color = colors.accent),
            )
        } else {
            // Just the machine display name; hidden when unknown.
            if (!name.isNullOrEmpty()) {
                // Single line keeps a long machine name from growing the header height.
                Text(
                    text = name,
                    modifier = Modifier.testTagId("connected-machine-name"),
                    maxLines = 1,
                    style = TermioType.bodySm.copy(color = colors.fgSecondary),
                )
            }
        }
    }
}
