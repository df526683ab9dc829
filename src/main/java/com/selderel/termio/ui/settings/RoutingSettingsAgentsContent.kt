/*
 * Renders the routing policy editor for one scope: a caption with the scope name, one row per
 * catalog agent, an optional error line, and a Cancel/Save pair. Each row reads its settings from
 * the draft, or from the catalog defaults when the draft has no entry for that kind. Edits do not
 * change anything here: each one passes the result of updateEditingKind on the draft to onChange.
 * The caller must therefore feed the updated draft back in for the rows to show the change. Save
 * is blocked while saving or while routing is locked.
 */
package com.selderel.termio.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.selderel.termio.R
import com.selderel.termio.model.RoutingAgentConfig
import com.selderel.termio.model.RoutingCatalog
import com.selderel.termio.model.RoutingConfig
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.testTagId


/**
 * Shows one editable row per catalog agent plus Cancel and Save buttons. Edits go through
 * onChange. draft is only read to fill the rows, so it should be the current editing
 * snapshot. While routingLocked, edits and Save are ignored.
 */
@Composable
internal fun MobilePolicyEditor(
    draft: RoutingConfig,
    scopeName: String,
    routingLocked: Boolean,
    saving: Boolean,
    error: String?,
    onChange: (RoutingConfig) -> Unit,
    onCancel: () -> Unit,
    onSave: () -> Unit,
    catalog: RoutingCatalog,
) {
    val currentCatalog = catalog
    val editCfg = draft
    Text(
        scopeName,
        modifier = Modifier.padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.sm),
        style = TermioType.caption.copy(color = TermioTokens.fgMuted(), fontWeight = FontWeight.SemiBold),
    )
    // Rows follow catalog order, and only catalog agents get a row, so a draft entry whose kind is
    // not in the catalog is never shown. If a kind is missing from draft.agents, the row shows
    // defaultWeight, defaultMaxDifficulty and defaultEnabled instead.
    currentCatalog.agents.forEach { agent ->
        val ac = editCfg.agents[agent.kind]
            ?: RoutingAgentConfig(agent.defaultWeight, agent.defaultMaxDifficulty, agent.defaultEnabled)
        // Callbacks are remembered per agent and draft, so they always edit the draft on screen.
        // Weight is clamped at zero (−3 becomes 0), and difficulty stores its value.
        EditAgentRow(
            kindKey = agent.kind,
            label = agent.label,
            agent = ac,
            onToggle = remember(agent, draft, routingLocked) {
                {
                    // The lock is checked inside each callback rather than by disabling the row,
                    // so the row can still be tapped but nothing reaches onChange. Because
                    // routingLocked is a remember key, unlocking rebuilds the callbacks with the
                    // new value. Toggling flips the enabled value that updateEditingKind supplies
                    // for this kind.
                    if (!routingLocked) onChange(updateEditingKind(draft, agent.kind) { it.copy(enabled = !it.enabled) })
                }
            },
            onWeightChange = remember(agent, draft, routingLocked) {
                { weight ->
                    if (!routingLocked) onChange(updateEditingKind(draft, agent.kind) { it.copy(weight = weight.coerceAtLeast(0)) })
                }
            },
            onDifficultyChange = remember(agent, draft, routingLocked) {
                { difficulty ->
                    if (!routingLocked) onChange(updateEditingKind(draft, agent.kind) { it.copy(maxDifficulty = difficulty.value) })
                }
            },
        )
    }

    // The error line appears only when error is non-null and sits between the rows and the
    // buttons.
    if (error != null) {
        Text(
            error,
            modifier = Modifier.padding(horizontal = TermioSpacing.md),
            style = TermioType.caption.copy(color = TermioTokens.statusErr()),
        )
    }

    // Both buttons use weight(1f), so they split the row width equally after the md gap.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(TermioSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(TermioSpacing.md),
        verticalAlignment = Alignment.Top,
    ) {
        // Cancel leaves edit mode through onCancel.
        Box(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(TermioRadius.sm))
                .background(TermioTokens.bgSunken())
                .clickable { onCancel() }
                .padding(vertical = TermioSpacing.sm),
            contentAlignment = Alignment.Center,
        ) {
            // Cancel has no enabled condition, so it still fires while saving or locked, unlike
            // Save.
            Text(
                stringResource(R.string.crew_cancel),
                style = TermioType.body.copy(color = TermioTokens.fgSecondary(), fontWeight = FontWeight.Medium),
            )
        }
        // clickable(enabled = false) drops taps, so a second tap during a save, or any tap while
        // locked, never calls onSave. The background stays accent either way.
        Box(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(TermioRadius.sm))
                .background(TermioTokens.accent())
                .clickable(enabled = !saving && !routingLocked) {
                    // The caller saves through saveEditingConfig, which reports progress, errors
                    // and the reloaded configs.
                    onSave()
                }
                .padding(vertical = TermioSpacing.sm)
                .testTagId("routing-save-button"),
            contentAlignment = Alignment.Center,
        ) {
            // The label switches to the saving text for as long as saving is true. It uses the
            // same condition that disables the click.
            Text(
                stringResource(if (saving) R.string.state_saving else R.string.routing_save_custom),
                style = TermioType.body.copy(color = TermioTokens.fgInverse(), fontWeight = FontWeight.Bold),
            )
        }
    }
}
