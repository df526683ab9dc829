package com.selverex.termio.ui.settings

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.model.RoutingCatalog
import com.selderel.termio.model.RoutingConfig
import com.selderel.termio.model.SessionsGrouping
import com.selderel.termio.network.RelayClient
import com.selderel.termio.store.PaneAwaitingStore
import com.selderel.termio.store.SessionsStore
import com.selderel.termio.ui.designsystem.GlassBackground
import com.selderel.termio.ui.designsystem.TermioAlert
import com.selderel.termio.ui.designsystem.TermioIcons
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.testTagId
import com.selderel.termio.util.AppForegroundState
import kotlinx.coroutines.launch

private const val ROUTING_PROJECT_PREF_KEY = "cb-routing-selected-project"

private val WeightStepperHeight = 36.dp

/**
 * A push is applied only when it targets exactly the scope on screen; "*" matches only "*". While
 * a save is in flight every push is ignored, so it cannot overwrite the config being written.
 */
fun shouldApplyRoutingConfigPush(
    pushedProject: String,
    selectedProject: String,
    isSaving: Boolean,
): Boolean = pushedProject == selectedProject && !isSaving

/**
 * The first positional property is kept, and the next two are replaced with "claude" and an empty
 * map. Properties after the third keep their current values through copy's defaults.
 */
fun routingResetConfig(current: RoutingConfig): RoutingConfig =
    current.copy(current.component1(), "claude", emptyMap())

@Composable
fun RoutingSettingsScreen(
    relayClient: RelayClient? = null,
    sessionsStore: SessionsStore,
    paneAwaitingStore: PaneAwaitingStore,
    prefs: SharedPreferences? = null,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    var config by remember { mutableStateOf<RoutingConfig?>(null) }
    var catalog by remember { mutableStateOf(RoutingCatalog.fallback) }
    var loading by remember { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }
    var saved by remember { mutableStateOf(false) }
    var errorMsg by remember { mutableStateOf<String?>(null) }
    val sessions by sessionsStore.board.collectAsState()
    val knownProjects = remember(sessions) { SessionsGrouping.groupedCrews(sessions).map { it.project } }
    // "*" stands for the global scope. It is also the placeholder value until the stored choice
    // has been resolved.
    var selectedProject by rememberSaveable { mutableStateOf("*") }
    var didResolveInitialProject by rememberSaveable { mutableStateOf(false) }
    var isEditing by rememberSaveable { mutableStateOf(false) }
    var editingConfig by remember { mutableStateOf<RoutingConfig?>(null) }
    var globalConfig by remember { mutableStateOf<RoutingConfig?>(null) }
    var showResetConfirmation by remember { mutableStateOf(false) }

    // A project counts as custom when its config differs from the global one; the global scope always does.
    val isCustom = remember(config, globalConfig, selectedProject) {
        val current = config
        if (current == null) {
            false
        } else if (selectedProject == "*") {
            true
        } else {
            val global = globalConfig
            // A zero updatedAt, or a missing global config, reads as inherited. Only a stored
            // timestamp that differs from the global one marks the project as customized.
            global != null && current.updatedAt != 0.0 && current.updatedAt != global.updatedAt
        }
    }

    // Restore the previously selected project; fall back to the first known project,
    // or to global when there is none.
    LaunchedEffect(Unit) {
        if (!didResolveInitialProject) {
            val stored = prefs?.getString(ROUTING_PROJECT_PREF_KEY, null)
            // An empty value, or a project that is neither "*" nor in knownProjects, falls back to
            // the first known project, or to "*" when there are none. knownProjects is read once,
            // when this effect starts, so sessions that arrive later do not change the choice.
            selectedProject = if (stored.isNullOrEmpty() || (stored != "*" && stored !in knownProjects)) knownProjects.firstOrNull() ?: "*" else stored
            // This flag is saveable, so this resolution runs once per saved state. Without it,
            // recreating the screen would discard a scope the user picked.
            didResolveInitialProject = true
        }
    }

    // Reload authoritative config whenever the selected scope changes.
    LaunchedEffect(selectedProject, didResolveInitialProject) {
        // Until resolution finishes, selectedProject still holds the placeholder "*". Loading it
        // would fetch the global scope for nothing.
        if (!didResolveInitialProject) return@LaunchedEffect
        // Edit mode is left on every scope change, so a draft is never shown under a different
        // project.
        isEditing = false
        reload(setLoading = { loading = it }, setError = { errorMsg = it }, client = relayClient, setGlobal = { globalConfig = it }, setCatalog = { catalog = it }, setConfig = { config = it }, project = selectedProject)
    }

    // Consume remote edits for the active scope.
    val pushedFrame by paneAwaitingStore.lastRoutingConfigUpdate.collectAsState()
    LaunchedEffect(pushedFrame) {
        val frame = pushedFrame ?: return@LaunchedEffect
        if (!shouldApplyRoutingConfigPush(
                pushedProject = frame.project,
                selectedProject = selectedProject,
                isSaving = saving,
            )
        ) return@LaunchedEffect
        // The pushed copy is shown at once with legacy Gemini entries merged. A stale "saved"
        // badge or error is cleared.
        config = frame.config.consolidatingLegacyGemini()
        saved = false
        errorMsg = null
        // The full reload, which also refreshes the global config and catalog, runs only outside
        // edit mode.
        if (!isEditing) reload(setLoading = { loading = it }, setError = { errorMsg = it }, client = relayClient, setGlobal = { globalConfig = it }, setCatalog = { catalog = it }, setConfig = { config = it }, project = selectedProject)
    }

    // Re-pull the authoritative config whenever the app returns to the foreground.
    val isForeground by AppForegroundState.foreground.collectAsState()
    // This starts from the current value, so the effect's first run is not mistaken for a return
    // to the foreground.
    var wasForeground by remember { mutableStateOf(isForeground) }
    LaunchedEffect(isForeground) {
        // The reload runs only on a false-to-true transition, and only after the initial project
        // is known.
        if (isForeground && !wasForeground && didResolveInitialProject) {
            reload(setLoading = { loading = it }, setError = { errorMsg = it }, client = relayClient, setGlobal = { globalConfig = it }, setCatalog = { catalog = it }, setConfig = { config = it }, project = selectedProject)
        }
        // This is updated after the check, so the next run compares against this run's state.
        wasForeground = isForeground
    }

    val isGlobalScope = selectedProject == "*"
    val titleText = when {
        isEditing -> stringResource(R.string.routing_custom_title)
        isGlobalScope -> stringResource(R.string.routing_global_default)
        else -> selectedProject
    }

    GlassBackground {
        Column(
            modifier = modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(horizontal = TermioSpacing.screenGutter, vertical = TermioSpacing.lg).padding(bottom = TermioSpacing.xxl).testTagId("routing-settings-screen"),
            verticalArrangement = Arrangement.spacedBy(TermioSpacing.md),
        ) {
            Row(modifier = Modifier.testTagId("routing-header"), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm)) {
                IconButton(
                    onClick = { if (isEditing) isEditing = false else onBack() },
                    modifier = Modifier.testTagId("routing-back"),
                ) {
                    Icon(imageVector = TermioIcons.ChevronRight, contentDescription = "Back", tint = TermioTokens.fgMuted(), modifier = Modifier.size(16.dp).graphicsLayer { rotationZ = 180f })
                }
                Text(titleText, modifier = Modifier.weight(1f), style = TermioType.headingMd.copy(color = TermioTokens.fgPrimary(), fontWeight = FontWeight.Bold))
                if (isEditing) {
                    Text(stringResource(R.string.action_cancel), modifier = Modifier.clip(RoundedCornerShape(TermioRadius.sm)).clickable { isEditing = false }.padding(horizontal = TermioSpacing.sm, vertical = TermioSpacing.xs).testTagId("routing-cancel-button"), style = TermioType.bodySm.copy(color = TermioTokens.fgMuted(), fontWeight = FontWeight.Medium))
                }
            }

            if (!isEditing) ProjectScopePicker(selected = selectedProject, projects = knownProjects, onSelect = { project -> selectedProject = selectProject(prefs, project) })

            // Persistent status banner.
            if (loading) Text(stringResource(R.string.term_loading), modifier = Modifier.testTagId("routing-status-loading"), style = TermioType.caption.copy(color = TermioTokens.fgMuted()))
            else if (errorMsg != null) Text(errorMsg ?: "", modifier = Modifier.testTagId("routing-status-error"), style = TermioType.caption.copy(color = TermioTokens.statusErr()))
            else if (saved) Text(stringResource(R.string.state_saved), modifier = Modifier.testTagId("routing-status-saved"), style = TermioType.caption.copy(color = TermioTokens.accent()))
            else if (saving) Text(stringResource(R.string.state_saving), modifier = Modifier.testTagId("routing-status-saving"), style = TermioType.caption.copy(color = TermioTokens.fgMuted()))

            val cfg = config
            if (cfg != null) {
                if (isEditing) {
                    // Until the first change, the editor works from the stored config.
                    // editingConfig stays null until onChange fires.
                    val projectDraft = (editingConfig ?: cfg)
                    Text(stringResource(if (isGlobalScope) R.string.routing_policy_complete_global else R.string.routing_policy_complete), modifier = Modifier.padding(horizontal = 4.dp).testTagId("routing-edit-banner"), style = TermioType.caption.copy(color = TermioTokens.fgMuted()))
                    // In edit mode, the toggle goes into the draft. In read-only mode, the toggle
                    // below saves immediately.
                    if (isGlobalScope) CapabilityFitToggleRow(enabled = projectDraft.capabilityFitEnabled == true, onCheckedChange = { enabled -> updateEditingCapabilityFit(editingConfig, enabled) })
                    SettingsSectionCard {
                        MobilePolicyEditor(
                            draft = projectDraft,
                            scopeName = if (isGlobalScope) "GLOBAL" else selectedProject,
                            routingLocked = false,
                            saving = saving,
                            error = errorMsg,
                            onChange = { updated -> editingConfig = updated },
                            onCancel = { isEditing = false; editingConfig = null; errorMsg = null },
                        )
                    }
                } else {
                    if (!isGlobalScope) {
                        TeamHeadSection(selectedProject, catalog.agents.size)
                    }
                    // Editing is started from config as it is at tap time, not from the cfg
                    // snapshot taken during composition.
                    StatusBanner(customized = isCustom, onCustomizeOrEdit = { startEditing(source = config, setEditingConfig = { editingConfig = it }, setEditing = { isEditing = it }) }, actionLabel = stringResource(if (isCustom) R.string.routing_action_edit else R.string.routing_action_customize))
                    Text(stringResource(if (isGlobalScope) R.string.routing_kicker_global else if (isCustom) R.string.routing_kicker_custom else R.string.routing_kicker_inherited), modifier = Modifier.padding(horizontal = 4.dp), style = TermioType.caption.copy(color = TermioTokens.fgMuted()))
                    if (isGlobalScope) CapabilityFitToggleRow(enabled = cfg.capabilityFitEnabled == true, onCheckedChange = { enabled ->
                        scope.launch {
                            // The save targets the scope that was selected when the toggle was
                            // tapped.
                            saveCapabilityFit(config = cfg, enabled = enabled, client = relayClient, setConfig = { config = it }, project = selectedProject)
                        }
                    })
                    ReadOnlyRosterCard(catalog, cfg)
                    Row(modifier = Modifier.fillMaxWidth().padding(top = TermioSpacing.md), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.routing_how_it_works), modifier = Modifier.clickable { }, style = TermioType.bodySm.copy(color = TermioTokens.accent(), fontWeight = FontWeight.Medium))
                        if (!isGlobalScope) {
                            // Reset is offered only for customized projects, never for the global
                            // scope. Reset goes through a confirmation dialog; View global
                            // switches the scope directly.
                            if (isCustom) Text(stringResource(R.string.routing_reset_global), modifier = Modifier.clickable { showResetConfirmation = true }.testTagId("routing-team-reset-button"), style = TermioType.bodySm.copy(color = TermioTokens.statusErr(), fontWeight = FontWeight.Medium))
                            else Text(stringResource(R.string.routing_view_global), modifier = Modifier.clickable { selectedProject = selectProject(prefs, "*") }, style = TermioType.bodySm.copy(color = TermioTokens.fgSecondary(), fontWeight = FontWeight.Medium))
                        }
                    }
                }
            }
        }
    }

    TermioAlert(title = stringResource(R.string.routing_reset_named, selectedProject), visible = showResetConfirmation, onDismiss = { showResetConfirmation = false }, body = stringResource(R.string.routing_reset_body), confirmText = stringResource(R.string.routing_reset_global) + " " + selectedProject, dismissText = "Keep $selectedProject rules", onConfirm = {
        resetToGlobal(scope = scope, config = config, confirmDialog = { showResetConfirmation = it }, setSaving = { saving = it }, setError = { errorMsg = it }, client = relayClient, project = selectedProject, setSaved = { saved = it }, setEditing = { isEditing = it }, setLoading = { loading = it }, setConfig = { config = it }, setGlobal = { globalConfig = it }, setCatalog = { catalog = it })
    })
}
