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
import androidx.compose.runtime.MutableState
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
import com.selderel.termio.network.RelayClient
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.testTagId

import kotlinx.coroutines.CoroutineScope

/**
 * Shows one editable row per catalog agent plus Cancel and Save buttons. Edits go through
 * editingConfig. editCfg is only read to fill the rows, so it should be the current editing
 * snapshot.
 */
@Composable
internal fun RoutingSettingsAgentsContent(
    catalog: MutableState<RoutingCatalog>,
    editCfg: RoutingConfig,
    editingConfig: MutableState<RoutingConfig>,
    isEditing: MutableState<Boolean>,
    scope: CoroutineScope,
    relayClient: RelayClient,
    selectedProject: MutableState<String>,
    saved: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    loading: MutableState<Boolean>,
    globalConfig: MutableState<RoutingConfig>,
    config: MutableState<RoutingConfig?>
) {
    val currentCatalog = catalog.value
    // Rows follow the catalog, so an agent kind stored in editCfg but missing from the catalog
    // gets no row. A kind with no stored entry shows the catalog defaults instead.
    currentCatalog.agents.forEach { agent ->
        val ac = editCfg.agents[agent.kind]
            ?: RoutingAgentConfig(agent.defaultWeight, agent.defaultMaxDifficulty, agent.defaultEnabled)
        // Callbacks are remembered per agent and read editingConfig only when invoked, so they
        // stay current across recompositions. Weight is clamped at zero (−3 becomes 0), and
        // difficulty stores its value.
        EditAgentRow(
            kind = agent.kind,
            label = agent.label,
            config = ac,
            onToggle = remember(agent) {
                {
                    // Toggle flips the current flag, so two quick taps cancel each other out.
                    updateEditingKind(editingConfig, agent.kind) { it.copy(enabled = !it.enabled) }
                }
            },
            onWeightChange = remember(agent) {
                { weight ->
                    updateEditingKind(editingConfig, agent.kind) { it.copy(weight = weight.coerceAtLeast(0)) }
                }
            },
            onDifficultyChange = remember(agent) {
                { difficulty ->
                    updateEditingKind(editingConfig, agent.kind) { it.copy(maxDifficulty = difficulty.value) }
                }
            },
        )
    }

    Row(
        Modifier
            .fillMaxWidth()
            .padding(TermioSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(TermioSpacing.md),
        verticalAlignment = Alignment.Top,
    ) {
        // Cancel only leaves edit mode. editingConfig keeps whatever was typed.
        Box(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(TermioRadius.sm))
                .background(TermioTokens.bgSunken())
                .clickable { isEditing.value = false }
                .padding(vertical = TermioSpacing.sm),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                stringResource(R.string.crew_cancel),
                style = TermioType.body.copy(color = TermioTokens.fgSecondary(), fontWeight = FontWeight.Medium),
            )
        }
        Box(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(TermioRadius.sm))
                .background(TermioTokens.accent())
                .clickable {
                    // Every state holder is passed through so saveEditingConfig can report
                    // progress, errors and the reloaded configs.
                    saveEditingConfig(
                        scope = scope,
                        editingConfig = editingConfig,
                        isEditing = isEditing,
                        saved = saved,
                        saving = saving,
                        errorMsg = errorMsg,
                        relayClient = relayClient,
                        selectedProject = selectedProject,
                        loading = loading,
                        globalConfig = globalConfig,
                        catalog = catalog,
                        config = config,
                    )
                }
                .padding(vertical = TermioSpacing.sm)
                .testTagId("routing-save-button"),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                stringResource(R.string.routing_save_custom),
                style = TermioType.body.copy(color = TermioTokens.fgInverse(), fontWeight = FontWeight.Bold),
            )
        }
    }
}
