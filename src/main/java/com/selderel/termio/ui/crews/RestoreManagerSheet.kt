/*
 * Shows a sheet of ways to restore a crew manager. It has one promote row per coworker, in the
 * order CrewManagerRestore.sortedCoworkers returns, then a spawn-fresh row, a neutral choose-panes
 * row and a cancel button. Each action row calls onDismiss first and only then its own callback,
 * so the sheet has already been asked to close when the caller acts. The cancel button calls
 * onDismiss alone. RestoreManagerActionRow draws every option with the same styling and press
 * feedback.
 */
package com.selderel.termio.ui.crews

import androidx.compose.foundation.clickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.ViewAgenda
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.model.SessionRow
import com.selderel.termio.store.CrewManagerRestore
import com.selderel.termio.ui.designsystem.PressScaleIndication
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioSheet
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.designsystem.glassSurface
import com.selderel.termio.ui.testTagId
import com.selderel.termio.util.paneIdWithCoord

/**
 * 「重启经理」选择面板：晋升现有队员、启动全新经理或选择车组。
 */
@Composable
fun RestoreManagerSheet(
    coworkers: List<SessionRow>,
    visible: Boolean,
    onDismiss: () -> Unit,
    onPromote: (SessionRow) -> Unit,
    onSpawn: () -> Unit,
    onSelectCrew: () -> Unit,
) {
    // The sort runs again only when the coworkers argument changes, not on every recomposition. A
    // coworker list whose rows do not change therefore keeps a stable order while the sheet is
    // open.
    val sorted = remember(coworkers) { CrewManagerRestore.sortedCoworkers(coworkers) }
    // This colour is read once and used for both the description text and the cancel label.
    val fgMuted = TermioTokens.fgMuted
    TermioSheet(
        title = stringResource(R.string.crew_restore_manager),
        visible = visible,
        onDismiss = onDismiss,
    ) {
        // The test tag sits on the whole column, so tests can find the dialog body as one node.
        // Rows are spaced by sm; any extra gap comes from explicit spacers.
        Column(
            Modifier
                .fillMaxWidth()
                .testTagId("crew-restore-dialog"),
            verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm)
        ) {
            Text(
                text = stringResource(R.string.crew_restore_description),
                style = TermioType.bodySm.copy(color = fgMuted),
            )
            // This spacer adds xs on top of the sm arrangement spacing, so the gap below the
            // description is sm + xs + sm.
            Spacer(Modifier.height(TermioSpacing.xs))

            // 把现有队员晋升（强调色）
            sorted.forEach { row ->
                RestoreManagerActionRow(
                    icon = Icons.Filled.Person,
                    title = stringResource(R.string.crew_promote_pane),
                    subtitle = paneIdWithCoord(row.paneId, row.addr),
                    highlighted = true,
                    testTag = "crew-restore-promote-${row.paneId}",
                    contentDescription = stringResource(R.string.crew_promote_pane_a11y, paneIdWithCoord(row.paneId, row.addr)),
                    onClick = {
                        onDismiss(); onPromote(row)
                    }
                )
            }

            // 以全新经理启动（强调色）
            if (sorted.isNotEmpty()) {
                // The spawn row appears only when at least one coworker exists. With an empty list
                // the sheet shows only the description, choose-panes and cancel. Its null subtitle
                // renders as the dash placeholder.
                RestoreManagerActionRow(
                    icon = Icons.Filled.Add,
                    title = stringResource(R.string.crew_spawn_fresh_manager),
                    subtitle = null,
                    highlighted = true,
                    testTag = "crew-restore-spawn",
                    contentDescription = stringResource(R.string.crew_spawn_fresh_manager),
                    onClick = {
                        onDismiss(); onSpawn()
                    }
                )
            }

            // 选择车组（中性）
            RestoreManagerActionRow(
                icon = Icons.Filled.ViewAgenda,
                title = stringResource(R.string.crew_choose_live_panes),
                subtitle = null,
                highlighted = false,
                testTag = "crew-restore-select-crew",
                contentDescription = stringResource(R.string.crew_choose_live_panes),
                onClick = {
                    onDismiss(); onSelectCrew()
                }
            )

            // 取消（中性）
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    text = stringResource(R.string.crew_cancel),
                    style = TermioType.bodySm.copy(color = fgMuted)
                )
            }
        }
    }
}

/**
 * Draws one tappable option. The icon and title take the accent colour when highlighted, and the
 * subtitle falls back to a dash when it is null.
 */
@Composable
private fun RestoreManagerActionRow(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    title: String,
    subtitle: String?,
    highlighted: Boolean,
    testTag: String,
    contentDescription: String,
    onClick: () -> Unit,
) {
    // The clickable below reports presses into this source with its own indication turned off. The
    // separate indication modifier reads the same source and scales the row to 0.97 while it is
    // pressed. If the two used different sources, the row would get no press feedback.
    val itemInteraction = remember { MutableInteractionSource() }
    // Promote and spawn rows pass highlighted = true and get the accent tone. The choose-panes row
    // uses the primary foreground colour.
    val tone = if (highlighted) TermioTokens.accent else TermioTokens.fgPrimary
    // Padding comes last in the chain, so the padded margin stays inside the clickable area, the
    // semantics node and the surface. The press scale is applied before the clip and the surface,
    // so the rounded glass body scales as one piece.
    Row(
        Modifier
            .fillMaxWidth()
            .indication(itemInteraction, remember { PressScaleIndication(0.97f) })
            .clip(RoundedCornerShape(TermioRadius.md))
            .glassSurface(TermioTokens.bgElevated)
            .clickable(
                interactionSource = itemInteraction,
                indication = null,
                onClick = onClick
            )
            .semantics { this.contentDescription = contentDescription }
            .testTagId(testTag)
            .padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TermioSpacing.md)
    ) {
        // The description is null because the row's semantics already carry contentDescription for
        // the whole option.
        Icon(icon, null, Modifier.size(20.dp), tint = tone)
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(TermioSpacing.xs)
        ) {
            // The title is capped at one line, so long localized strings cannot grow the row's
            // height.
            Text(
                text = title,
                style = TermioType.bodySm.copy(color = tone, fontWeight = FontWeight.Medium),
                maxLines = 1
            )
            // A null subtitle becomes "—" rather than being left out. Every row keeps two text
            // lines and the same height, whether or not it has a pane id.
            Text(
                text = subtitle ?: "—",
                style = TermioType.caption.copy(
                    color = TermioTokens.fgMuted,
                    fontFamily = FontFamily.Monospace
                ),
                maxLines = 1
            )
        }
        // The chevron is only decoration, so it has no description and a half-alpha muted tint.
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight, null,
            Modifier.size(14.dp),
            tint = TermioTokens.fgMuted.copy(alpha = 0.5f)
        )
    }
}
