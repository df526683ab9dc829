package com.selverex.termio.ui.settings

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.selderel.termio.model.RoutingAgentConfig
import com.selderel.termio.model.RoutingCatalog
import com.selderel.termio.model.RoutingConfig
import com.selderel.termio.network.RelayClient
import java.util.concurrent.CancellationException

@Composable
fun RoutingSettingsScreen(
    client: RelayClient?,
    prefs: SharedPreferences?,
    onBack: () -> Unit
) {
    var routingConfig by remember { mutableStateOf<RoutingConfig?>(null) }
    var routingCatalog by remember { mutableStateOf(RoutingCatalog.fallback) }
    var draftConfig by remember { mutableStateOf<RoutingConfig?>(null) }
    var editingConfig by remember { mutableStateOf<RoutingConfig?>(null) }
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }
    var advancedExpanded by remember { mutableStateOf(false) }
    var statusDetailsExpanded by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var selectedProject by remember {
        // A missing or blank saved value falls back to "*", the key also used for the global
        // config.
        mutableStateOf(prefs?.getString("cb-routing-selected-project", "*")?.takeIf { it.isNotBlank() } ?: "*")
    }
    var confirmRestore by remember { mutableStateOf(false) }

    // Loads the global config, then the project's config merged over the project defaults.
    suspend fun reload(project: String) {
        loading = true
        errorMessage = null
        runCatching {
            val globalLoad = client?.getRoutingConfig("*")
            val loadedConfig = globalLoad?.config
                ?: RoutingConfig.defaults("*", globalLoad?.catalog ?: RoutingCatalog.fallback)
            val projectLoad = client?.getRoutingConfig(project)
            val catalog = projectLoad?.catalog ?: RoutingCatalog.fallback
            val projectConfig = projectLoad?.config ?: RoutingConfig.defaults(project, catalog)
            val draftDefaults = RoutingConfig.defaults(project, catalog)
            val mergedDraft = draftDefaults.copy(
                project = projectConfig.project,
                main = projectConfig.main,
                agents = draftDefaults.agents + projectConfig.agents,
                updatedAt = projectConfig.updatedAt,
                capabilityFitEnabled = projectConfig.capabilityFitEnabled
            )
            Triple(loadedConfig, catalog, mergedDraft)
        }
            .onSuccess { (loadedConfig, catalog, mergedDraft) ->
                routingConfig = loadedConfig
                routingCatalog = catalog
                draftConfig = mergedDraft
            }
            .onFailure { error ->
                if (error is CancellationException) throw error
                // On failure the previous config, catalog and draft stay as they were. Only the
                // message changes.
                errorMessage = error.message ?: "Couldn't load routing config"
            }
        // Reached on both success and failure, but not when a cancellation is rethrown.
        loading = false
    }

    // Keyed only on client, so a new client reloads, but changing selectedProject alone doesn't
    // restart this effect.
    LaunchedEffect(client) {
        reload(selectedProject)
    }

    fun selectProject(projectKey: String) {
        if (projectKey == selectedProject) return
        // Returning early for the same project skips rewriting the preference.
        prefs?.edit()?.putString("cb-routing-selected-project", projectKey)?.apply()
        selectedProject = projectKey
    }

    fun startEditing() {
        val current = draftConfig ?: return
        // Copies the agents map so edits never write into draftConfig's map.
        editingConfig = current.copy(agents = current.agents.toMutableMap())
        editing = true
    }

    fun updateEditingKind(kind: String, transform: (RoutingAgentConfig) -> RoutingAgentConfig) {
        val current = editingConfig ?: return
        val updatedAgents = current.agents.toMutableMap()
        // A kind with no entry yet starts from a default RoutingAgentConfig.
        val previous = updatedAgents[kind] ?: RoutingAgentConfig()
        updatedAgents[kind] = transform(previous)
        editingConfig = current.copy(agents = updatedAgents)
    }

    fun updateEditingCapabilityFit(enabled: Boolean) {
        val current = editingConfig ?: return
        editingConfig = current.copy(capabilityFitEnabled = enabled)
    }

}
