/*
 * Shows and edits agent routing rules for one scope at a time: the global default ("*") or one
 * project taken from the session board's crews. RoutingSettingsScreen keeps all state in Compose
 * holders and passes setter lambdas into reload, saveEditingConfig and resetToGlobal, which write
 * their results back through those lambdas. Saves, resets, scope changes, returns to the
 * foreground and remote pushes outside edit mode all end in reload, which fetches the global
 * config first and then the project config merged over catalog defaults. Read mode shows a status
 * banner and a read-only roster, while edit mode works on a separate draft that reaches the server
 * only through onSave. The chosen scope is stored in SharedPreferences and restored once per saved
 * state.
 */
package com.selderel.termio.ui.settings

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selderel.termio.R
import com.selderel.termio.model.RoutingAgentConfig
import com.selderel.termio.model.RoutingCatalog
import com.selderel.termio.model.RoutingConfig
import com.selderel.termio.model.RoutingConfigUpdatedFrame
import com.selderel.termio.model.RoutingDifficulty
import com.selderel.termio.model.SessionRow
import com.selderel.termio.model.SessionsGrouping
import com.selderel.termio.network.RelayApi
import com.selderel.termio.network.RelayClient
import com.selderel.termio.store.PaneAwaitingStore
import com.selderel.termio.store.SessionsStore
import com.selderel.termio.ui.crews.CrewChip
import com.selderel.termio.ui.designsystem.GlassBackground
import com.selderel.termio.ui.designsystem.KeyboardAwareFocusBlock
import com.selderel.termio.ui.designsystem.TermioAlert
import com.selderel.termio.ui.designsystem.TermioIcons
import com.selderel.termio.ui.designsystem.TermioListRow
import com.selderel.termio.ui.designsystem.TermioMenu
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.testTagId
import com.selderel.termio.util.AppForegroundState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private const val ROUTING_PROJECT_PREF_KEY = "cb-routing-selected-project"

/**
 * One shared height keeps every stepper button the same size. It is shared by the stepper row and
 * both divider boxes so the dividers run its full height.
 */
private val WeightStepperHeight = 36.dp

/**
 * Stable test-tag identifiers for the per-agent routing rows and the project scope menu, so UI
 * tests can target them without depending on visible copy.
 */
object RoutingSettingsTestTags {
    /**
     * Tag of an agent's whole edit row. For example, row("alpha") gives "routing-agent-alpha", and
     * every other per-kind tag below adds a suffix to that same prefix.
     */
    fun row(kind: String): String = "routing-agent-$kind"

    fun enabled(kind: String): String = "routing-agent-$kind-enabled"

    /**
     * The minus button, the plus button and the typed weight field share the kind prefix, so a
     * test can reach all three controls of one row from the same kind key.
     */
    fun weightDec(kind: String): String = "routing-agent-$kind-weight-dec"

    fun weightInc(kind: String): String = "routing-agent-$kind-weight-inc"

    fun weightInput(kind: String): String = "routing-agent-$kind-weight-input"

    fun difficulty(kind: String): String = "routing-agent-$kind-difficulty"

    /**
     * Takes the raw scope key, so the global menu item is tagged "routing-project-scope-*".
     */
    fun projectScopeOption(scope: String): String = "routing-project-scope-$scope"
}

/**
 * Decides whether a pushed frame may replace the shown config. It must be for the scope on screen,
 * and no save or reset may be running, so a push cannot overwrite a result mid-save. For example,
 * pushed "api" with selected "api" and saving false gives true, while selected "*" or saving true
 * gives false.
 */
fun shouldApplyRoutingConfigPush(
    pushedProject: String,
    selectedProject: String,
    isSaving: Boolean,
): Boolean = pushedProject == selectedProject && !isSaving

/**
 * Builds the config that a reset sends. It is a positional copy: it keeps the first constructor
 * property, sets the second to a fixed string and the third to an empty map, and every later
 * property keeps its current value. Because the arguments are positional, reordering
 * RoutingConfig's constructor would change what a reset writes.
 */
fun routingResetConfig(current: RoutingConfig): RoutingConfig =
    current.copy(current.component1(), "claude", emptyMap())

/**
 * relayClient and prefs may be null. Without a client every load falls back to catalog defaults
 * and saves count as successes with no request. Without prefs the chosen scope is simply not
 * stored.
 */
@Composable
fun RoutingSettingsScreen(
    relayClient: RelayClient? = null,
    sessionsStore: SessionsStore,
    paneAwaitingStore: PaneAwaitingStore,
    prefs: SharedPreferences? = null,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Coroutine scope tied to this composition. Save, reset and read-mode toggle coroutines
    // launched from it are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Merged config from the last successful reload or push. While it is null the body below draws
    // nothing past the status banner.
    var config by remember { mutableStateOf<RoutingConfig?>(null) }
    // Starts at the fallback catalog so the screen has agent entries before any load. Each
    // successful reload then replaces it with the catalog from the project load.
    var catalog by remember { mutableStateOf(RoutingCatalog.fallback) }
    var loading by remember { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }
    // Cleared at the start of each save or reset and by every applied push, so the saved status
    // only follows the latest successful write.
    var saved by remember { mutableStateOf(false) }
    var errorMsg by remember { mutableStateOf<String?>(null) }
    val sessions by sessionsStore.board.collectAsState()
    val knownProjects = remember(sessions) { SessionsGrouping.groupedCrews(sessions).map { it.project } }
    // Scope key, with "*" for global. It survives recreation, so a rotation keeps the user's scope
    // and skips the restore effect.
    var selectedProject by rememberSaveable { mutableStateOf("*") }
    var didResolveInitialProject by rememberSaveable { mutableStateOf(false) }
    // isEditing survives recreation but editingConfig below does not. After a rotation in edit
    // mode, the editor falls back to config until the next change creates a new draft.
    var isEditing by rememberSaveable { mutableStateOf(false) }
    var editingConfig by remember { mutableStateOf<RoutingConfig?>(null) }
    // Global config from the last reload. It is read only by the custom check below.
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
            // A project counts as custom only once it has a nonzero updatedAt that differs from
            // the global one. For example, project 0.0 (never stored), or both at 1700.0, count as
            // inherited, while project 1800.0 against global 1700.0 counts as custom. Before a
            // global config is loaded, a project is never custom.
            global != null && current.updatedAt != 0.0 && current.updatedAt != global.updatedAt
        }
    }

    // Restore the previously selected project; fall back to the first known project,
    // or to global when there is none.
    LaunchedEffect(Unit) {
        // The saved flag makes this run once per saved state, so a recreated screen does not
        // override the scope the user already picked.
        if (!didResolveInitialProject) {
            val stored = prefs?.getString(ROUTING_PROJECT_PREF_KEY, null)
            // Reads knownProjects as they are when the effect first runs. Stored "*" stays global.
            // Stored "web" that is absent from ["api", "cli"] becomes "api". Nothing stored and no
            // projects gives "*".
            selectedProject = if (stored.isNullOrEmpty() || (stored != "*" && stored !in knownProjects)) knownProjects.firstOrNull() ?: "*" else stored
            didResolveInitialProject = true
        }
    }

    // Reload authoritative config whenever the selected scope changes.
    LaunchedEffect(selectedProject, didResolveInitialProject) {
        // The resolve flag is a key too, so the first load starts right after the restore sets it,
        // and never for the default "*" before the stored scope is known. A new scope restarts the
        // effect and cancels any reload still in flight.
        if (!didResolveInitialProject) return@LaunchedEffect
        // Dropping edit mode here keeps the editor from showing a draft that belongs to the
        // previous scope.
        isEditing = false
        reload(setLoading = { loading = it }, setError = { errorMsg = it }, client = relayClient, setGlobal = { globalConfig = it }, setCatalog = { catalog = it }, setConfig = { config = it }, project = selectedProject)
    }

    // Consume remote edits for the active scope.
    val pushedFrame by paneAwaitingStore.lastRoutingConfigUpdate.collectAsState()
    LaunchedEffect(pushedFrame) {
        // A null frame means no push has arrived yet.
        val frame = pushedFrame ?: return@LaunchedEffect
        if (!shouldApplyRoutingConfigPush(
                pushedProject = frame.project,
                selectedProject = selectedProject,
                isSaving = saving,
            )
        ) return@LaunchedEffect
        // The pushed config is shown at once, without the merge over catalog defaults that reload
        // performs.
        config = frame.config.consolidatingLegacyGemini()
        saved = false
        errorMsg = null
        // Outside edit mode a reload follows and replaces the pushed copy with the merged server
        // copy. While editing, the draft is left untouched and only config changes.
        if (!isEditing) reload(setLoading = { loading = it }, setError = { errorMsg = it }, client = relayClient, setGlobal = { globalConfig = it }, setCatalog = { catalog = it }, setConfig = { config = it }, project = selectedProject)
    }

    // Re-pull the authoritative config whenever the app returns to the foreground.
    val isForeground by AppForegroundState.foreground.collectAsState()
    // Starts at the current value, so the first composition never counts as a return to the
    // foreground.
    var wasForeground by remember { mutableStateOf(isForeground) }
    LaunchedEffect(isForeground) {
        // Reloads only on a change from background to foreground, and only once the scope is
        // resolved, so the initial load is not doubled.
        if (isForeground && !wasForeground && didResolveInitialProject) {
            reload(setLoading = { loading = it }, setError = { errorMsg = it }, client = relayClient, setGlobal = { globalConfig = it }, setCatalog = { catalog = it }, setConfig = { config = it }, project = selectedProject)
        }
        // Updated after the check so the next change is compared with this value.
        wasForeground = isForeground
    }

    val isGlobalScope = selectedProject == "*"
    // The title is the custom-editor title in edit mode, otherwise the global label or the raw
    // project key.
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
                // In edit mode, back only leaves the editor; the screen closes through onBack only
                // from read mode.
                IconButton(
                    onClick = { if (isEditing) isEditing = false else onBack() },
                    modifier = Modifier.testTagId("routing-back"),
                ) {
                    // The right chevron is turned 180 degrees so it points back.
                    Icon(imageVector = TermioIcons.ChevronRight, contentDescription = "Back", tint = TermioTokens.fgMuted(), modifier = Modifier.size(16.dp).graphicsLayer { rotationZ = 180f })
                }
                Text(titleText, modifier = Modifier.weight(1f), style = TermioType.headingMd.copy(color = TermioTokens.fgPrimary(), fontWeight = FontWeight.Bold))
                if (isEditing) {
                    Text(stringResource(R.string.action_cancel), modifier = Modifier.clip(RoundedCornerShape(TermioRadius.sm)).clickable { isEditing = false }.padding(horizontal = TermioSpacing.sm, vertical = TermioSpacing.xs).testTagId("routing-cancel-button"), style = TermioType.bodySm.copy(color = TermioTokens.fgMuted(), fontWeight = FontWeight.Medium))
                }
            }

            // Hidden while editing, so the scope cannot change under an open draft. Each pick is
            // stored in prefs and becomes the new selection, which triggers the reload effect.
            if (!isEditing) ProjectScopePicker(current = selectedProject, knownProjects = knownProjects, onSelect = { project -> selectedProject = selectProject(prefs, project) })

            // Persistent status banner.
            if (loading) Text(stringResource(R.string.term_loading), modifier = Modifier.testTagId("routing-status-loading"), style = TermioType.caption.copy(color = TermioTokens.fgMuted()))
            else if (errorMsg != null) Text(errorMsg ?: "", modifier = Modifier.testTagId("routing-status-error"), style = TermioType.caption.copy(color = TermioTokens.statusErr()))
            else if (saved) Text(stringResource(R.string.state_saved), modifier = Modifier.testTagId("routing-status-saved"), style = TermioType.caption.copy(color = TermioTokens.accent()))
            else if (saving) Text(stringResource(R.string.state_saving), modifier = Modifier.testTagId("routing-status-saving"), style = TermioType.caption.copy(color = TermioTokens.fgMuted()))

            // Copied into a local val so the null check smart-casts; the delegated var cannot.
            val cfg = config
            if (cfg != null) {
                if (isEditing) {
                    // Uses the draft, or the loaded config when no draft exists, for example after
                    // recreation.
                    val projectDraft = (editingConfig ?: cfg)
                    Text(stringResource(if (isGlobalScope) R.string.routing_policy_complete_global else R.string.routing_policy_complete), modifier = Modifier.padding(horizontal = 4.dp).testTagId("routing-edit-banner"), style = TermioType.caption.copy(color = TermioTokens.fgMuted()))
                    // The capability switch edits the draft only in the global scope. With no
                    // draft, updateEditingCapabilityFit gives null and the draft stays on cfg.
                    if (isGlobalScope) CapabilityFitToggleRow(enabled = projectDraft.capabilityFitEnabled == true, onCheckedChange = { enabled -> editingConfig = updateEditingCapabilityFit(editingConfig, enabled) })
                    SettingsSectionCard {
                        // onChange replaces the whole draft. onSave sends projectDraft, which is
                        // cfg itself when nothing was edited. onCancel also discards the draft and
                        // clears the error.
                        MobilePolicyEditor(
                            draft = projectDraft,
                            scopeName = if (isGlobalScope) "GLOBAL" else selectedProject,
                            routingLocked = false,
                            saving = saving,
                            error = errorMsg,
                            onChange = { updated -> editingConfig = updated },
                            onCancel = { isEditing = false; editingConfig = null; errorMsg = null },
                            onSave = { saveEditingConfig(scope = scope, editingConfig = projectDraft, setSaved = { saved = it }, setSaving = { saving = it }, setError = { errorMsg = it }, client = relayClient, project = selectedProject, setEditing = { isEditing = it }, setLoading = { loading = it }, setGlobal = { globalConfig = it }, setCatalog = { catalog = it }, setConfig = { config = it }) },
                            catalog = catalog,
                        )
                    }
                } else {
                    if (!isGlobalScope) {
                        // The count passed is the number of catalog agents, whatever their enabled
                        // state.
                        TeamHeadSection(selectedProject, catalog.agents.size)
                    }
                    // Customize and Edit both copy the current config into a fresh draft,
                    // discarding any earlier draft.
                    StatusBanner(isCustom = isCustom, onAction = { startEditing(source = config, setEditingConfig = { editingConfig = it }, setEditing = { isEditing = it }) }, actionText = stringResource(if (isCustom) R.string.routing_action_edit else R.string.routing_action_customize))
                    Text(stringResource(if (isGlobalScope) R.string.routing_kicker_global else if (isCustom) R.string.routing_kicker_custom else R.string.routing_kicker_inherited), modifier = Modifier.padding(horizontal = 4.dp), style = TermioType.caption.copy(color = TermioTokens.fgMuted()))
                    // In read mode the global toggle saves at once instead of going through a
                    // draft. It is given no saving setter, so pushes are not held back while it
                    // runs.
                    if (isGlobalScope) CapabilityFitToggleRow(enabled = cfg.capabilityFitEnabled == true, onCheckedChange = { enabled ->
                        scope.launch {
                            saveCapabilityFit(config = cfg, enabled = enabled, client = relayClient, setConfig = { config = it }, project = selectedProject)
                        }
                    })
                    // Shows every catalog agent, using the stored values where cfg has them.
                    ReadOnlyRosterCard(catalog, cfg)
                    Row(modifier = Modifier.fillMaxWidth().padding(top = TermioSpacing.md), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.routing_how_it_works), modifier = Modifier.clickable { }, style = TermioType.bodySm.copy(color = TermioTokens.accent(), fontWeight = FontWeight.Medium))
                        if (!isGlobalScope) {
                            // A custom project offers a reset, which first opens the confirmation
                            // dialog. An inherited project instead offers a jump to the global
                            // scope, stored like any other pick.
                            if (isCustom) Text(stringResource(R.string.routing_reset_global), modifier = Modifier.clickable { showResetConfirmation = true }.testTagId("routing-team-reset-button"), style = TermioType.bodySm.copy(color = TermioTokens.statusErr(), fontWeight = FontWeight.Medium))
                            else Text(stringResource(R.string.routing_view_global), modifier = Modifier.clickable { selectedProject = selectProject(prefs, "*") }, style = TermioType.bodySm.copy(color = TermioTokens.fgSecondary(), fontWeight = FontWeight.Medium))
                        }
                    }
                }
            }
        }
    }

    // Composed outside the scrolling column and shown only while showResetConfirmation is true.
    // Confirming hands the current config to resetToGlobal, which closes the dialog itself before
    // sending.
    TermioAlert(title = stringResource(R.string.routing_reset_named, selectedProject), visible = showResetConfirmation, onDismiss = { showResetConfirmation = false }, message = stringResource(R.string.routing_reset_body), confirmLabel = stringResource(R.string.routing_reset_global) + " " + selectedProject, dismissLabel = "Keep $selectedProject rules", onConfirm = {
        resetToGlobal(scope = scope, config = config, confirmDialog = { showResetConfirmation = it }, setSaving = { saving = it }, setError = { errorMsg = it }, client = relayClient, project = selectedProject, setSaved = { saved = it }, setEditing = { isEditing = it }, setLoading = { loading = it }, setConfig = { config = it }, setGlobal = { globalConfig = it }, setCatalog = { catalog = it })
    })
}

// Loads the global config, then the project's config merged over the project defaults.
private suspend fun reload(
    setLoading: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    client: RelayApi?,
    setGlobal: (RoutingConfig) -> Unit,
    setCatalog: (RoutingCatalog) -> Unit,
    setConfig: (RoutingConfig) -> Unit,
    project: String,
) {
    // Shows loading and clears any old error before the two fetches.
    setLoading(true)
    setError(null)
    runCatching {
        // The global config is fetched first. With no client, or no stored global config, it falls
        // back to defaults built from the global load's catalog or the fallback catalog.
        val globalLoad = client?.getRoutingConfig("*")
        val loadedConfig = globalLoad?.config
            ?: RoutingConfig.defaults("*", globalLoad?.catalog ?: RoutingCatalog.fallback)
        val projectLoad = client?.getRoutingConfig(project)
        // The screen's catalog always comes from the project load, even when the global load
        // returned one.
        val catalog = projectLoad?.catalog ?: RoutingCatalog.fallback
        val projectConfig = projectLoad?.config ?: RoutingConfig.defaults(project, catalog)
        val draftDefaults = RoutingConfig.defaults(project, catalog)
        // Every catalog default agent is kept and project entries replace those of the same kind.
        // For example, defaults {a, b} and project {b} give a from the defaults and b from the
        // project. The project, main, updatedAt and capability fields come from the project
        // config.
        val mergedDraft = draftDefaults.copy(
            project = projectConfig.project,
            main = projectConfig.main,
            agents = draftDefaults.agents + projectConfig.agents,
            updatedAt = projectConfig.updatedAt,
            capabilityFitEnabled = projectConfig.capabilityFitEnabled
        )
        // Bundled so that state is set only after both fetches have succeeded.
        Triple(loadedConfig, catalog, mergedDraft)
    }
        .onSuccess { (loadedConfig, catalog, mergedDraft) ->
            setGlobal(loadedConfig)
            setCatalog(catalog)
            setConfig(mergedDraft)
        }
        .onFailure { error ->
            if (error is CancellationException) throw error
            setError(error.message ?: "Couldn't load routing config")
        }
    // Reached on success and on ordinary failures, so the loading status always ends after a
    // completed attempt.
    setLoading(false)
}

// Stores the chosen scope and returns it as the new selection.
private fun selectProject(prefs: SharedPreferences?, projectKey: String): String {
    // The key string equals ROUTING_PROJECT_PREF_KEY, which the restore effect reads. apply()
    // writes in the background, and null prefs only skips storing; the selection still changes.
    prefs?.edit()?.putString("cb-routing-selected-project", projectKey)?.apply()
    return projectKey
}

private fun startEditing(
    source: RoutingConfig?,
    setEditingConfig: (RoutingConfig) -> Unit,
    setEditing: (Boolean) -> Unit,
) {
    // With no loaded config there is nothing to edit, so edit mode stays off.
    val current = source ?: return
    // Copies the agents map so edits never write into the source config's map.
    setEditingConfig(current.copy(agents = current.agents.toMutableMap()))
    setEditing(true)
}

/**
 * Returns a new config with one agent changed by transform. A kind with no entry starts from
 * RoutingAgentConfig() defaults. The map is copied first, so current and its map are left as they
 * were.
 */
internal fun updateEditingKind(
    current: RoutingConfig,
    kind: String,
    transform: (RoutingAgentConfig) -> RoutingAgentConfig,
): RoutingConfig {
    val updatedAgents = current.agents.toMutableMap()
    val previous = updatedAgents[kind] ?: RoutingAgentConfig()
    updatedAgents[kind] = transform(previous)
    return current.copy(agents = updatedAgents)
}

/**
 * A null draft yields null, so the switch has no effect until there is a draft to change.
 */
private fun updateEditingCapabilityFit(editingConfig: RoutingConfig?, enabled: Boolean): RoutingConfig? {
    val current = editingConfig ?: return null
    return current.copy(capabilityFitEnabled = enabled)
}

internal fun saveEditingConfig(
    scope: CoroutineScope,
    editingConfig: RoutingConfig?,
    setSaved: (Boolean) -> Unit,
    setSaving: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    client: RelayApi?,
    project: String,
    setEditing: (Boolean) -> Unit,
    setLoading: (Boolean) -> Unit,
    setGlobal: (RoutingConfig) -> Unit,
    setCatalog: (RoutingCatalog) -> Unit,
    setConfig: (RoutingConfig) -> Unit,
) {
    // Without a draft nothing is sent and no coroutine starts.
    val c = editingConfig ?: return
    // Cleared before the launch so the old saved status disappears at once.
    setSaved(false)
    scope.launch {
        // Set before the request, so pushes for this scope are ignored from here on.
        setSaving(true)
        setError(null)
        val result = runCatching {
            // Without a client the save counts as a success with no answer.
            val api = client ?: return@runCatching null
            // The call's return value is not used; only success or failure matters.
            api.putRoutingConfig(project, c)
        }
        // A null result from the missing client also counts as success.
        if (result.isSuccess) {
            // saving stays true through the reload below, so pushes for this scope stay ignored
            // until the fresh server copy is in.
            setSaved(true)
            setEditing(false)
            // reload shows loading and reports its own failures through setError, so a failed
            // reload after a good save shows as an error.
            reload(
                setLoading,
                setError,
                client,
                setGlobal,
                setCatalog,
                setConfig,
                project,
            )
        }
        // Only the request failure reaches here. Cancellation is rethrown, and any other error is
        // shown with a fallback text when it has no message.
        result.exceptionOrNull()?.let { e ->
            if (e is CancellationException) throw e
            setError(e.message ?: "Couldn't save routing config")
        }
        // Cleared last, after the reload, which reopens the screen to pushes.
        setSaving(false)
    }
}

internal fun resetToGlobal(
    scope: CoroutineScope,
    config: RoutingConfig?,
    confirmDialog: (Boolean) -> Unit,
    setSaving: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    client: RelayApi?,
    project: String,
    setSaved: (Boolean) -> Unit,
    setEditing: (Boolean) -> Unit,
    setLoading: (Boolean) -> Unit,
    setConfig: (RoutingConfig) -> Unit,
    setGlobal: (RoutingConfig) -> Unit,
    setCatalog: (RoutingCatalog) -> Unit,
) {
    val current = config ?: return
    // Built from the config on screen, which is the merged copy from the last reload or push.
    val reset = routingResetConfig(current)
    // The dialog closes before the request starts, so it cannot be confirmed twice while the reset
    // runs.
    confirmDialog(false)
    scope.launch {
        setSaving(true)
        setError(null)
        val result = runCatching {
            // Without a client the reset counts as a success with no answer.
            val api = client ?: return@runCatching null
            // Sent through the same endpoint as a normal save, with the reset config as the body.
            api.putRoutingConfig(project, reset)
        }
        // Success follows the same path as a save: saved status, edit mode off, then a reload that
        // keeps saving true until it ends.
        if (result.isSuccess) {
            setSaved(true)
            setEditing(false)
            reload(
                setLoading,
                setError,
                client,
                setGlobal,
                setCatalog,
                setConfig,
                project,
            )
        }
        result.exceptionOrNull()?.let { e ->
            if (e is CancellationException) throw e
            // Reset failures get their own fallback text when the error has no message.
            setError(e.message ?: "Couldn't reset routing config")
        }
        setSaving(false)
    }
}

// Tinted status row with an icon, a title, a footer line and an action button.
@Composable
fun StatusBanner(isCustom: Boolean, onAction: () -> Unit, actionText: String, modifier: Modifier = Modifier) {
    // Custom scopes use the accent color and inherited ones use the OK status color: a 12% tint
    // for the fill, 25% for the border, and full strength for the icon and button.
    val bg = if (isCustom) TermioTokens.accent.copy(alpha = 0.12f) else TermioTokens.statusOk.copy(alpha = 0.12f)
    val border = if (isCustom) TermioTokens.accent.copy(alpha = 0.25f) else TermioTokens.statusOk.copy(alpha = 0.25f)
    val color = if (isCustom) TermioTokens.accent else TermioTokens.statusOk

    val icon = if (isCustom) "≋" else "◎"
    val title = if (isCustom)
        stringResource(R.string.routing_status_custom)
    else
        stringResource(R.string.routing_status_global)
    val subtitle = if (isCustom)
        stringResource(R.string.routing_status_custom_footer)
    else
        stringResource(R.string.routing_status_global_footer)

    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(TermioRadius.md))
            .background(bg)
            .border(0.5.dp, border, RoundedCornerShape(TermioRadius.md))
            .padding(TermioSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(TermioSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = icon,
            style = TermioType.headingMd.copy(color = color, fontWeight = FontWeight.Bold),
            modifier = Modifier.padding(start = 4.dp),
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                style = TermioType.body.copy(
                    color = TermioTokens.fgPrimary,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
            Text(
                text = subtitle,
                style = TermioType.caption.copy(color = TermioTokens.fgMuted),
            )
        }
        // The test tag follows isCustom, so tests can tell the edit action from the customize
        // action.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(TermioRadius.sm))
                .background(color)
                .clickable { onAction() }
                .padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.xs)
                .testTagId(if (isCustom) "routing-edit-button" else "routing-customize-button"),
        ) {
            Text(
                text = actionText,
                style = TermioType.bodySm.copy(
                    color = TermioTokens.fgInverse,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }
    }
}

/**
 * This is a card for entering a code and choosing its language. It reports the pair through
 * onAdd(code, lang).
 */
// Language chip of the code input: the crew chip, accent when selected.
@Composable
private fun LangChip(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) =
    CrewChip(label = label, color = if (selected) TermioTokens.accent else TermioTokens.fgSecondary, onClick = onClick, modifier = modifier)

/**
 * Collects a code and a language and hands both to onAdd. After an add the field is cleared and
 * the chosen language stays.
 */
@Composable
private fun CodeInputSection(onAdd: (String, String) -> Unit, modifier: Modifier = Modifier) {
    val langId = stringResource(R.string.routing_lang)
    val langEn = stringResource(R.string.routing_lang_en)
    // Language and code survive recreation; the language starts at "zh-CN".
    var lang: String by rememberSaveable { mutableStateOf("zh-CN") }
    var code: String by rememberSaveable { mutableStateOf("") }

    Card(
        modifier = modifier
            .fillMaxWidth()
            .testTagId("routing-input-section"),
        shape = RoundedCornerShape(TermioRadius.lg),
        colors = CardDefaults.cardColors(containerColor = TermioTokens.bgElevated),
    ) {
        Column(
            modifier = Modifier.padding(TermioSpacing.md),
            verticalArrangement = Arrangement.spacedBy(TermioSpacing.md),
        ) {
            Text(
                text = stringResource(R.string.routing_add_code_title),
                style = TermioType.body.copy(
                    fontWeight = FontWeight.SemiBold,
                    color = TermioTokens.fgPrimary,
                ),
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = langId,
                    style = TermioType.bodySm.copy(color = TermioTokens.fgSecondary),
                )
                // Each chip sets the language on tap and is drawn in the accent color while its
                // language is the selected one.
                LangChip(
                    label = "中文 (zh-CN)",
                    selected = lang == "zh-CN",
                    onClick = { lang = "zh-CN" },
                    modifier = Modifier.testTagId("routing-lang-zh-CN"),
                )
                LangChip(
                    label = "${langEn} (en)",
                    selected = lang == "en",
                    onClick = { lang = "en" },
                    modifier = Modifier.testTagId("routing-lang-en"),
                )
            }

            OutlinedTextField(
                value = code,
                onValueChange = { code = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTagId("routing-code-input"),
                placeholder = {
                    Text(
                        text = stringResource(R.string.routing_code_placeholder),
                        color = TermioTokens.fgMuted,
                    )
                },
                singleLine = true,
                shape = RoundedCornerShape(TermioRadius.sm),
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(TermioSpacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(TermioRadius.sm))
                        .background(TermioTokens.accent)
                        .clickable(enabled = code.isNotBlank()) {
                            // Tapping is enabled only for a non-blank code. For example, "  ab12 "
                            // is sent as "AB12" with the chosen language; Kotlin's uppercase()
                            // here does not depend on the device locale.
                            onAdd(code.trim().uppercase(), lang)
                            code = ""
                        }
                        .padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.sm)
                        .testTagId("routing-add-button"),
                ) {
                    Text(
                        text = stringResource(R.string.common_add),
                        style = TermioType.bodySm.copy(
                            color = TermioTokens.fgInverse,
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                }
                Text(
                    text = stringResource(R.string.routing_page_footer),
                    style = TermioType.caption.copy(color = TermioTokens.fgMuted),
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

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
            // The badge letter is the first character of teamName, upper-cased with the root
            // locale; an empty name leaves the badge blank.
            Text(
                text = teamName.take(1).uppercase(java.util.Locale.ROOT),
                style = TermioType.headingMd.copy(
                    color = Color.White,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                ),
            )
        }
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Both lines are formatted string resources, filled with the team name and with the
            // agent count passed in.
            Text(
                text = stringResource(R.string.routing_team_name, teamName),
                style = TermioType.body.copy(
                    color = TermioTokens.fgPrimary(),
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                ),
            )
            Text(
                text = stringResource(R.string.routing_agents_active, agentCount),
                style = TermioType.caption.copy(color = TermioTokens.fgMuted()),
            )
        }
    }
}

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
        // Status dot: OK color for an enabled agent, faded muted color otherwise.
        Box(
            modifier = Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(
                    if (agent.enabled) statusOk
                    else fgMuted.copy(alpha = 0.4f),
                ),
        )
        Text(
            text = label,
            style = TermioType.body.copy(
                color = fgPrimary,
                fontWeight = FontWeight.Medium,
            ),
            modifier = Modifier.weight(1f),
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(TermioSpacing.md),
        ) {
            // Weight and difficulty show only for an enabled agent; a disabled one shows only the
            // off text.
            if (agent.enabled) {
                Text(
                    stringResource(R.string.routing_weight_value, agent.weight),
                    style = TermioType.bodySm.copy(color = fgPrimary),
                )
                // The stored maxDifficulty is turned into a label through RoutingDifficulty.from
                // before formatting.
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

/**
 * Rows follow catalog order, so agents stored in cfg under a kind missing from the catalog are not
 * shown.
 */
@Composable
fun ReadOnlyRosterCard(
    catalog: RoutingCatalog,
    cfg: RoutingConfig,
) {
    SettingsSectionCard {
        catalog.agents.forEachIndexed { index, entry ->
            // Agents without a stored config fall back to the catalog defaults.
            val agentConfig = cfg.agents[entry.kind]
                ?: RoutingAgentConfig(entry.defaultWeight, entry.defaultMaxDifficulty, entry.defaultEnabled)
            ReadOnlyAgentRow(
                label = entry.label,
                agent = agentConfig,
            )
            // A hairline is drawn between rows but not after the last one.
            if (index < catalog.agents.lastIndex) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(0.5.dp)
                        .background(TermioTokens.borderSoft)
                )
            }
        }
    }
}

/**
 * The switch only reports the requested state; it moves once the caller passes a new enabled
 * value.
 */
@Composable
private fun CapabilityFitToggleRow(
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    SettingsSectionCard {
        TermioListRow(
            primary = stringResource(R.string.routing_capability_title),
            secondary = stringResource(R.string.routing_capability_body),
            trailing = { Switch(checked = enabled, onCheckedChange = onCheckedChange) },
        )
    }
}

/**
 * Fixed 44dp width with the shared height. When disabled it ignores taps and draws its glyph in
 * inactiveColor.
 */
@Composable
private fun WeightStepperButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
    activeColor: androidx.compose.ui.graphics.Color,
    inactiveColor: androidx.compose.ui.graphics.Color,
    testTag: String,
) {
    Box(
        modifier = Modifier
            .width(44.dp)
            .height(WeightStepperHeight)
            .clickable(enabled = enabled, onClick = onClick)
            .testTagId(testTag),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            style = TermioType.headingMd.copy(
                color = if (enabled) activeColor else inactiveColor,
                fontWeight = FontWeight.Bold,
            ),
        )
    }
}

/**
 * Always clickable; the label is cut to one line.
 */
@Composable
private fun TextButton(
    text: String, color: Color, onClick: () -> Unit,
    modifier: Modifier = Modifier, fontSize: TextUnit = 14.sp
) {
    Box(
        modifier = modifier.clickable { onClick() }.padding(horizontal = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = color, fontSize = fontSize, maxLines = 1)
    }
}

/**
 * A small bordered chip with a position number before a name, each on a single line.
 */
@Composable
private fun EnabledChip(name: String, position: Int) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(TermioTokens.bgSunken)
            .border(1.dp, TermioTokens.borderSoft, RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("$position", fontSize = 8.sp, color = TermioTokens.fgMuted, maxLines = 1)
        Text(name, fontSize = 10.sp, color = TermioTokens.fgSecondary, maxLines = 1)
    }
}

/**
 * Stateless: each control only reports a request, and the row changes only when the caller passes
 * a new agent back.
 */
@Composable
fun EditAgentRow(
    kindKey: String,
    label: String,
    agent: RoutingAgentConfig,
    onToggle: () -> Unit,
    onWeightChange: (Int) -> Unit,
    onDifficultyChange: (RoutingDifficulty) -> Unit,
) {
    val fgPrimary = TermioTokens.fgPrimary
    val fgMuted = TermioTokens.fgMuted
    val borderSoft = TermioTokens.borderSoft
    val bgElevated = TermioTokens.bgElevated
    val accent = TermioTokens.accent
    // Disabled agents keep their controls visible but dimmed
    val contentAlpha = if (agent.enabled) 1f else 0.48f

    // The separator is drawn behind the content at the bottom edge, so it takes no layout space.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .drawBehind {
                // Bottom hairline separator
                drawLine(
                    color = borderSoft,
                    start = Offset(0f, size.height),
                    end = Offset(size.width, size.height),
                    strokeWidth = 0.5.dp.toPx()
                )
            }
            .padding(TermioSpacing.md)
            .testTagId(RoutingSettingsTestTags.row(kindKey)),
        verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                label,
                modifier = Modifier.weight(1f),
                style = TermioType.body.copy(color = fgPrimary, fontWeight = FontWeight.SemiBold)
            )
            // onToggle gets no value, so the caller has to flip enabled itself.
            Switch(
                checked = agent.enabled,
                onCheckedChange = { onToggle() },
                modifier = Modifier.testTagId(RoutingSettingsTestTags.enabled(kindKey))
            )
        }

        // The alpha only dims the controls. Each control checks agent.enabled on its own to block
        // input.
        Box(modifier = Modifier.graphicsLayer(alpha = contentAlpha)) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm)
            ) {
                KeyboardAwareFocusBlock {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm)
                    ) {
                        Text(
                            stringResource(R.string.routing_weight),
                            style = TermioType.caption.copy(color = fgMuted)
                        )
                        Spacer(Modifier.weight(1f))
                        Row(
                            modifier = Modifier
                                .height(WeightStepperHeight)
                                .clip(RoundedCornerShape(TermioRadius.sm))
                                .background(bgElevated)
                                .border(0.5.dp, borderSoft, RoundedCornerShape(TermioRadius.sm)),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Minus is enabled only for an enabled agent with weight above 0, so
                            // it never asks for a negative weight. For example, weight 1 goes to 0
                            // and then the button greys out.
                            WeightStepperButton(
                                "\u2212",
                                agent.enabled && agent.weight > 0,
                                { onWeightChange(agent.weight - 1) },
                                accent,
                                fgMuted,
                                RoutingSettingsTestTags.weightDec(kindKey)
                            )
                            // Dividers use the stepper's shared height so they run its full
                            // height.
                            Box(
                                Modifier
                                    .width(0.5.dp)
                                    .height(WeightStepperHeight)
                                    .background(borderSoft)
                            )
                            // The field always shows agent.weight. Typing "12a4" keeps "124",
                            // while clearing the field gives null, so nothing is reported and the
                            // old number comes back. Typed weights top out at 999; the plus button
                            // has no cap.
                            BasicTextField(
                                value = agent.weight.toString(),
                                onValueChange = { raw ->
                                    if (agent.enabled) {
                                        // Keep digits only, at most three of them
                                        raw.filter { it.isDigit() }.take(3).toIntOrNull()?.let { onWeightChange(it) }
                                    }
                                },
                                modifier = Modifier
                                    .width(44.dp)
                                    .testTagId(RoutingSettingsTestTags.weightInput(kindKey)),
                                enabled = agent.enabled,
                                textStyle = TermioType.body.copy(color = fgPrimary, textAlign = TextAlign.Center),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                singleLine = true,
                                cursorBrush = SolidColor(accent)
                            )
                            Box(
                                Modifier
                                    .width(0.5.dp)
                                    .height(WeightStepperHeight)
                                    .background(borderSoft)
                            )
                            // Plus is enabled for any enabled agent and asks for one more than the
                            // current weight.
                            WeightStepperButton(
                                "+",
                                agent.enabled,
                                { onWeightChange(agent.weight + 1) },
                                accent,
                                fgMuted,
                                RoutingSettingsTestTags.weightInc(kindKey)
                            )
                        }
                    }
                }

                val ordered = RoutingDifficulty.ordered
                // An unknown maxDifficulty selects the first level instead of -1.
                val selectedIndex = ordered.indexOfFirst { it.value == agent.maxDifficulty }.coerceAtLeast(0)
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm)
                ) {
                    Text(
                        stringResource(R.string.routing_max_difficulty),
                        style = TermioType.caption.copy(color = fgMuted)
                    )
                    Spacer(Modifier.weight(1f))
                    Box(modifier = Modifier.width(180.dp)) {
                        TermioSegmentPicker(
                            ordered.map { it.label },
                            selectedIndex,
                            { index ->
                                if (agent.enabled) {
                                    // getOrNull ignores an index outside the levels, and a
                                    // disabled agent ignores picks altogether.
                                    ordered.getOrNull(index)?.let { onDifficultyChange(it) }
                                }
                            },
                            Modifier.testTagId(RoutingSettingsTestTags.difficulty(kindKey))
                        )
                    }
                }
            }
        }
    }
}

// "*" stands for the global (all projects) scope.
@Composable
private fun ProjectScopePicker(
    current: String,
    knownProjects: List<String>,
    onSelect: (String) -> Unit,
) {
    // The menu opens from a tap on the row and closes on dismiss or after a pick.
    var expanded by remember { mutableStateOf(false) }
    val fgMuted = TermioTokens.fgMuted
    val borderSoft = TermioTokens.borderSoft
    val bgElevated = TermioTokens.bgElevated

    // "*" is shown with the global label; any other key is shown as is.
    val displayName = if (current == "*") stringResource(com.selderel.termio.R.string.routing_global_default) else current

    Box(contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(TermioRadius.sm))
                .background(bgElevated)
                .border(0.5.dp, borderSoft, RoundedCornerShape(TermioRadius.sm))
                .clickable { expanded = true }
                .padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.sm)
                .testTagId("routing-project-scope"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = displayName,
                style = TermioType.bodySm.copy(
                    color = TermioTokens.fgPrimary,
                    fontWeight = FontWeight.Medium,
                ),
            )
            Icon(
                Icons.Filled.ArrowDropDown,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = fgMuted,
            )
        }

        TermioMenu(
            expanded = expanded,
            onDismiss = { expanded = false },
        ) {
            // Known projects are listed first and the global entry always comes last. Each pick
            // goes to onSelect and closes the menu.
            knownProjects.forEach { scope ->
                DropdownMenuItem(
                    text = { Text(scope) },
                    onClick = {
                        onSelect(scope)
                        expanded = false
                    },
                    modifier = Modifier.testTagId(RoutingSettingsTestTags.projectScopeOption(scope)),
                )
            }
            DropdownMenuItem(
                text = { Text(stringResource(com.selderel.termio.R.string.routing_global_default)) },
                onClick = {
                    onSelect("*")
                    expanded = false
                },
                modifier = Modifier.testTagId(RoutingSettingsTestTags.projectScopeOption("*")),
            )
        }
    }
}

/**
 * Ignores picks for a disabled agent. index must lie within values, or values[index] throws
 * IndexOutOfBoundsException.
 */
private fun <T> selectAgentIfEnabled(
    config: RoutingAgentConfig,
    values: List<T>,
    index: Int,
    onSelect: (T) -> Unit,
) {
    if (!config.enabled) return
    onSelect(values[index])
}

// Helpers that read and write the Compose state holders used by the routing settings screen,
// plus a helper that rethrows a throwable.
private fun readProjectScopeFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeProjectScopeFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

internal fun writeRoutingConfig(
    state: MutableState<RoutingConfig>,
    value: RoutingConfig,
) {
    state.value = value
}

private fun writeRoutingCatalog(
    state: MutableState<RoutingCatalog>,
    value: RoutingCatalog,
) {
    state.value = value
}

private fun writeRoutingText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

/**
 * Returns the State's current list; a read during composition subscribes the caller to later
 * changes.
 */
private fun readSessionRows(state: State<List<SessionRow>>): List<SessionRow> = state.value

private fun writeRoutingStatusText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun writeEditedRoutingConfig(
    state: MutableState<RoutingConfig>,
    value: RoutingConfig,
) {
    state.value = value
}

private fun writeSavedRoutingConfig(
    state: MutableState<RoutingConfig>,
    value: RoutingConfig,
) {
    state.value = value
}

/**
 * Null means no routing frame has been pushed yet.
 */
private fun readConfigUpdatedFrame(state: State<RoutingConfigUpdatedFrame?>): RoutingConfigUpdatedFrame? =
    state.value

private fun readEnabled(state: State<Boolean>): Boolean = state.value

/**
 * Throws error unchanged. The Nothing return type lets a call stand where any type is expected;
 * the body does not use T.
 */
private fun <T : Throwable> rethrow(error: Throwable): Nothing = throw error
