/*
 * A sheet that creates work in one of three modes chosen by chips: spawning a new team, picking
 * panes that already run for a project, or opening a plain terminal. The project name is turned
 * into a slug on every recomposition, and an empty slug disables the spawn and select buttons.
 * Spawn and plain terminal run in a coroutine through spawnCrewFromSheet and spawnPlainTerminal.
 * They share the spawning and spawnError states, the paywall presenter and onCancel. All field
 * state outlives a mode switch, so switching back restores what was typed.
 */
package com.selderel.termio.ui.crews

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.selderel.termio.model.AgentModelCatalog
import com.selderel.termio.model.CrewAgentKind
import com.selderel.termio.model.CrewRoomGate
import com.selderel.termio.model.slugifyCrewProject
import com.selderel.termio.store.CrewActions
import com.selderel.termio.store.PaneActions
import com.selderel.termio.ui.designsystem.TermioButton
import com.selderel.termio.ui.designsystem.TermioButtonRole
import com.selderel.termio.ui.designsystem.TermioSheet
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.subscription.LocalPaywallPresenter
import com.selderel.termio.ui.testTagId
import kotlinx.coroutines.launch

/**
 * Sheet that starts a team: spawn new agents (with or without a manager), bind panes that
 * already run, or open a plain terminal. [onCreate] gets the project, size and agent of a
 * spawned team; [onSelect] the project whose live panes should be picked.
 */
@Composable
fun CreateCrewSheet(
    crew: CrewActions,
    agentRoot: String,
    onCreate: (project: String, count: Int, agent: String) -> Unit,
    onSelect: (project: String) -> Unit,
    onCancel: () -> Unit,
    withManager: Boolean = true,
    paneActions: PaneActions? = null,
    daemonId: Int? = null,
    machineName: String? = null,
) {
    // This scope belongs to the sheet's composition, so an unfinished spawn is cancelled if the
    // sheet leaves.
    val scope = rememberCoroutineScope()
    val paywall = LocalPaywallPresenter.current
    // The sheet title follows the chosen mode through labelRes.
    var mode by remember { mutableStateOf(CreateCrewMode.SPAWN) }
    var name by remember { mutableStateOf("") }
    var task by remember { mutableStateOf("") }
    // These are kept as MutableState objects rather than delegated vars because the spawn helpers
    // receive the state objects themselves, not copies of the current values.
    val spawning = remember { mutableStateOf(false) }
    val spawnError = remember { mutableStateOf<String?>(null) }
    // withManager only sets the switch's first value; remember has no key, so a later change of
    // the parameter leaves the switch as it is.
    val giveThemManager = remember { mutableStateOf(withManager) }
    // The two counters are separate, both starting at 2, and the manager switch chooses which one
    // is shown and stepped. For example, setting Workers to 4 and then turning the manager off
    // shows Agents: 2, and turning it back on shows 4 again.
    val crewSize = remember { mutableIntStateOf(2) }
    val agentGroupCount = remember { mutableIntStateOf(2) }
    val selectedAgent = remember { mutableStateOf(CrewAgentKind.CLAUDE) }
    // The model starts at Claude's default and is reset to the new agent's default whenever
    // another agent chip is tapped, so a model from one agent is never kept for another.
    val selectedModel = remember { mutableStateOf(AgentModelCatalog.defaultValue(CrewAgentKind.CLAUDE)) }
    val plainTerminalLabel = remember { mutableStateOf("") }
    // The slug is derived again from the typed name on every recomposition, and only the slug, not
    // the raw name, reaches onSelect and the spawn helper.
    val slug = slugifyCrewProject(name)
    val accent = TermioTokens.accent()
    val muted = TermioTokens.fgMuted()

    TermioSheet(title = stringResource(mode.labelRes), visible = true, onDismiss = onCancel) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(TermioSpacing.md),
            verticalArrangement = Arrangement.spacedBy(TermioSpacing.md),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm)) {
                // The chips follow CreateCrewMode's declaration order.
                CreateCrewMode.entries.forEach { m ->
                    CrewChip(label = stringResource(m.labelRes), color = if (m == mode) accent else muted, onClick = { mode = m })
                }
            }
            machineName?.let { Text("On $it", style = TermioType.caption.copy(color = muted)) }
            // The plain terminal label and the project name are separate states, so each mode
            // keeps its own text.
            if (mode == CreateCrewMode.PLAIN_TERMINAL) {
                OutlinedTextField(
                    value = plainTerminalLabel.value,
                    onValueChange = { plainTerminalLabel.value = it },
                    label = { Text("Label (optional)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTagId(CreateCrewTestTags.PLAIN_TERMINAL_LABEL_FIELD),
                )
            } else {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Project") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Task, manager switch, agent, model and size apply only to spawning; in the other
            // modes they stay hidden but keep their values.
            if (mode == CreateCrewMode.SPAWN) {
                OutlinedTextField(
                    value = task,
                    onValueChange = { task = it },
                    label = { Text("First task (optional)") },
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Give them a manager", Modifier.weight(1f), style = TermioType.body)
                    Switch(checked = giveThemManager.value, onCheckedChange = { giveThemManager.value = it })
                }
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm)) {
                    // The agent chips are drawn from this fixed list, in this order.
                    listOf(
                        CrewAgentKind.CLAUDE, CrewAgentKind.CODEX, CrewAgentKind.CURSOR,
                        CrewAgentKind.AGY, CrewAgentKind.CODEBUDDY, CrewAgentKind.OPENCODE,
                    ).forEach { kind ->
                        CrewChip(
                            label = kind.displayLabel,
                            color = if (kind == selectedAgent.value) accent else muted,
                            onClick = {
                                selectedAgent.value = kind
                                selectedModel.value = AgentModelCatalog.defaultValue(kind)
                            },
                        )
                    }
                }
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm)) {
                    // The model chips are listed for whichever agent is currently selected, and a
                    // chip shows as chosen when its value equals selectedModel.
                    AgentModelCatalog.options(selectedAgent.value).forEach { option ->
                        CrewChip(
                            label = option.label,
                            color = if (option.value == selectedModel.value) accent else muted,
                            onClick = { selectedModel.value = option.value },
                        )
                    }
                }
                // A team counts its workers, an Agent Group all of its agents.
                val size = if (giveThemManager.value) crewSize else agentGroupCount
                // The size is held between 1 and CrewRoomGate.MAX_COWORKERS by disabling "-" at 1
                // and "+" at the maximum. Because size is the MutableIntState itself, the buttons
                // change whichever counter the switch selects.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm)) {
                    Text(
                        if (giveThemManager.value) "Workers: ${size.intValue}" else "Agents: ${size.intValue}",
                        Modifier.weight(1f),
                        style = TermioType.body,
                    )
                    TermioButton(role = TermioButtonRole.SECONDARY, disabled = size.intValue <= 1, onClick = { size.intValue -= 1 }) { Text("-") }
                    TermioButton(role = TermioButtonRole.SECONDARY, disabled = size.intValue >= CrewRoomGate.MAX_COWORKERS, onClick = { size.intValue += 1 }) { Text("+") }
                }
            }
            // The error line sits above the primary button in every mode, so a failure from either
            // spawn path shows in the same place.
            spawnError.value?.let { Text(it, style = TermioType.caption.copy(color = TermioTokens.statusErr())) }
            when (mode) {
                // Spawning needs a non-empty slug and no spawn already running, which also blocks
                // a second tap while the first request is in flight.
                CreateCrewMode.SPAWN -> PrimaryButton(
                    label = "Spawn",
                    loading = spawning.value,
                    enabled = slug.isNotEmpty() && !spawning.value,
                    testTag = CreateCrewTestTags.SPAWN_BTN,
                    onClick = {
                        scope.launch {
                            // The first task is trimmed before sending. The callback fills any
                            // null the helper reports: the project falls back to the slug, the
                            // count to crewSize and the agent to the lowercased enum name, so
                            // CLAUDE becomes "claude".
                            spawnCrewFromSheet(
                                daemonId, crew, slug, task.trim(), agentRoot, paneActions,
                                { project, count, provider ->
                                    onCreate(project ?: slug, count ?: crewSize.intValue, provider ?: selectedAgent.value.name.lowercase())
                                },
                                paywall, onCancel, spawning, spawnError, giveThemManager, crewSize,
                                selectedModel, selectedAgent, agentGroupCount,
                            )
                        }
                    },
                )
                // Select panes makes no request here; it only hands the slug to onSelect.
                CreateCrewMode.USE_EXISTING -> PrimaryButton(
                    label = "Select panes",
                    enabled = slug.isNotEmpty(),
                    testTag = CreateCrewTestTags.SELECT_PANES_BTN,
                    onClick = { onSelect(slug) },
                )
                // A plain terminal needs no project name, so only a running spawn disables this
                // button.
                CreateCrewMode.PLAIN_TERMINAL -> PrimaryButton(
                    label = "Open terminal",
                    loading = spawning.value,
                    enabled = !spawning.value,
                    testTag = CreateCrewTestTags.PLAIN_TERMINAL_BTN,
                    onClick = {
                        scope.launch {
                            // It shares spawning and spawnError with the spawn mode, so either
                            // path's loading state and error show on the same controls.
                            spawnPlainTerminal(daemonId, crew, onCancel, paywall, spawning, spawnError, plainTerminalLabel)
                        }
                    },
                )
            }
        }
    }
}
