/*
 * Shows a sheet that lists the daemons not marked revoked. Each row has a connection dot, a name
 * and a status line, and the row whose id matches activeDaemonId gets a check mark. Tapping a row
 * reports its id through onSelect and then calls onDismiss, so a choice always closes the sheet.
 * If no entry is left after filtering, a message appears instead of the list. Rows show their own
 * pressed background instead of the default ripple.
 */
package com.selderel.termio.ui.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.selderel.termio.R
import com.selderel.termio.model.DaemonEntry
import com.selderel.termio.ui.designsystem.TermioListDivider
import com.selderel.termio.ui.designsystem.TermioRow
import com.selderel.termio.ui.designsystem.TermioSheet
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioStatusDot
import com.selderel.termio.ui.designsystem.TermioStatusDotKind
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType

@Composable
fun DaemonPicker(daemons: List<DaemonEntry>, activeDaemonId: Int?, onSelect: (Int) -> Unit, onDismiss: () -> Unit) {
    TermioSheet(title = stringResource(R.string.pane_switch_mac), visible = true, onDismiss = onDismiss) {
        // Revoked entries are dropped before the empty check, so a list made only of revoked
        // daemons also shows the no-paired message.
        val visible = daemons.filter { !it.revoked }
        if (visible.isEmpty()) Text(
            stringResource(R.string.pane_no_paired_macs),
            style = TermioType.bodySm.copy(color = TermioTokens.fgSecondary),
            modifier = Modifier.padding(bottom = TermioSpacing.sm),
        )
        else {
            Column {
                // A divider goes before every row except the first, so three rows get two
                // dividers.
                visible.forEachIndexed { i, daemon ->
                    if (i > 0) TermioListDivider()
                    // A null activeDaemonId matches no id, so no row is checked. onSelect runs
                    // before onDismiss.
                    DaemonRow(daemon = daemon, selected = daemon.id == activeDaemonId) { onSelect(daemon.id); onDismiss() }
                }
            }
        }
    }
}

@Composable
private fun DaemonRow(daemon: DaemonEntry, selected: Boolean, onClick: () -> Unit) {
    // Remembered so the same source survives recomposition. The pressed state read from it drives
    // the background below.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // indication is null, so the default ripple is off and the bgSunken background is the only
    // press feedback.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = TermioRow.standardMinHeight)
            .background(if (pressed) TermioTokens.bgSunken else Color.Transparent)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = TermioSpacing.md, vertical = TermioRow.standardVerticalPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A connected daemon gets the OK dot. Any other daemon gets PAUSE.
        TermioStatusDot(kind = if (daemon.connected) TermioStatusDotKind.OK else TermioStatusDotKind.PAUSE)
        Spacer(Modifier.width(TermioSpacing.md))
        // Weight 1 gives the text column all leftover width, which pushes the check icon to the
        // row's end.
        Column(Modifier.weight(1f)) {
            // A null machineName falls back to the generic pane_mac string, cut to one line.
            Text(daemon.machineName ?: stringResource(R.string.pane_mac), style = TermioType.headingSm.copy(color = TermioTokens.fgPrimary), maxLines = 1)
            Text(
                if (daemon.connected) stringResource(R.string.pane_connected) else stringResource(R.string.pane_offline),
                style = TermioType.bodySm.copy(color = TermioTokens.fgSecondary),
            )
        }
        // Only the selected row draws the icon. Others leave the space empty.
        if (selected) Icon(Icons.Filled.Check, contentDescription = stringResource(R.string.pane_selected), modifier = Modifier.size(18.dp), tint = TermioTokens.accent)
    }
}
