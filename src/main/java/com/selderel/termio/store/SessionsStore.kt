package com.selderel.termio.store

import android.content.SharedPreferences
import android.util.Log
import com.selderel.termio.model.AgentModelOption
import com.selderel.termio.model.CrewProjectGroup
import com.selderel.termio.model.PendingCrew
import com.selderel.termio.model.SessionRow
import com.selderel.termio.model.SessionsBoard
import com.selderel.termio.model.SessionsGrouping
import com.selderel.termio.network.RelayError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Log tag for messages from this file.
 */
private const val TAG = "SessionsStore"

/**
 * Crews / sessions board store: the live board of agent sessions (one row per pane), the crew
 * actions driven from the Agents tab, and the local marks kept beside the board (panes the user
 * has opened, the last opened pane, crews being created, names being renamed).
 */
class SessionsStore(
    private val source: SessionsSource,
    val crew: CrewActions,
    private val prefs: SharedPreferences? = null,
    coordinator: AccountResetCoordinator? = null,
    private val now: () -> Long = { System.currentTimeMillis() },
) : AccountScopedStore {
    private var scope: CoroutineScope? = null
    private var daemonId: Int? = null
    private var streamJob: Job? = null

    private val _board = MutableStateFlow<List<SessionRow>>(emptyList())
    val board: StateFlow<List<SessionRow>> = _board.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _hasLoadedOnce = MutableStateFlow(false)
    val hasLoadedOnce: StateFlow<Boolean> = _hasLoadedOnce.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _isDaemonReconnecting = MutableStateFlow(false)
    val isDaemonReconnecting: StateFlow<Boolean> = _isDaemonReconnecting.asStateFlow()

    /** Crews asked for but not on the board yet, keyed by project. */
    private val _pendingCrews = MutableStateFlow<Map<String, PendingCrew>>(emptyMap())
    val pendingCrews: StateFlow<Map<String, PendingCrew>> = _pendingCrews.asStateFlow()

    /** Names set by a rename, keyed by project, shown until the board reports them. */
    private val _optimisticNames = MutableStateFlow<Map<String, String>>(emptyMap())
    val optimisticNames: StateFlow<Map<String, String>> = _optimisticNames.asStateFlow()

    /** Pane ids the user has opened; the board badge counts the others. */
    private val _acknowledged = MutableStateFlow(loadAcknowledged())
    val acknowledged: StateFlow<Set<String>> = _acknowledged.asStateFlow()

    private val _lastOpenedPaneId = MutableStateFlow(prefs?.getString(KEY_LAST_OPENED_PANE, null))
    val lastOpenedPaneId: StateFlow<String?> = _lastOpenedPaneId.asStateFlow()

    init {
        coordinator?.register(this)
    }

    /** The board grouped into crews and windows. */
    val groupedCrewsByProject: List<CrewProjectGroup>
        get() = SessionsGrouping.groupedCrews(_board.value)

    fun group(project: String): CrewProjectGroup? =
        groupedCrewsByProject.firstOrNull { it.project == project }

    // ── Lifecycle ────────────────────────────────────────────────────────────

    /** Follows the live board stream of [daemonId] (null: the default daemon). */
    fun start(scope: CoroutineScope, daemonId: Int? = null) {
        this.scope = scope
        this.daemonId = daemonId
        streamJob?.cancel()
        streamJob = scope.launch {
            try {
                source.boardStream(daemonId) { _isDaemonReconnecting.value = it }
                    .collect { applyBoard(it) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "board stream ended: ${e.message}")
            }
        }
    }

    /** Restarts the stream and reloads when the scope or the daemon changed. */
    fun rescope(scope: CoroutineScope, daemonId: Int?) {
        if (this.scope === scope && this.daemonId == daemonId && streamJob?.isActive == true) return
        start(scope, daemonId)
        scope.launch { load() }
    }

    fun stop() {
        streamJob?.cancel()
        streamJob = null
        _isDaemonReconnecting.value = false
    }

    override fun resetForAccountChange() {
        _board.value = emptyList()
        _hasLoadedOnce.value = false
        _error.value = null
        _pendingCrews.value = emptyMap()
        _optimisticNames.value = emptyMap()
        _acknowledged.value = emptySet()
        _lastOpenedPaneId.value = null
        prefs?.edit()?.remove(KEY_ACKNOWLEDGED)?.remove(KEY_LAST_OPENED_PANE)?.apply()
        // Before start() the scope is null, so a reset only clears state and does not reload.
        scope?.launch { load() }
    }

    suspend fun load() {
        _loading.value = true
        _error.value = null
        try {
            applyBoard(source.fetchBoard(daemonId))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _error.value = e.message ?: "Couldn't load sessions"
        } finally {
            _loading.value = false
            _hasLoadedOnce.value = true
        }
    }

    private fun applyBoard(board: SessionsBoard) {
        _board.value = board.board
        val groups = SessionsGrouping.groupedCrews(board.board)
        // A pending crew leaves once the board carries its project or it expires.
        _pendingCrews.value = _pendingCrews.value.filter { (project, pending) ->
            groups.none { it.project == project } && !pending.isExpired(now())
        }
        // A rename's name leaves once the board reports the same name.
        _optimisticNames.value = _optimisticNames.value.filter { (project, name) ->
            groups.firstOrNull { it.project == project }?.displayName != name
        }
    }

    // ── Local marks ──────────────────────────────────────────────────────────

    fun markCrewPending(project: String, expectedCoworkers: Int, agentKind: String?) {
        _pendingCrews.value = _pendingCrews.value +
            (project to PendingCrew(project, expectedCoworkers, agentKind, now()))
    }

    fun markOpened(paneId: String) {
        if (paneId in _acknowledged.value) return
        _acknowledged.value = _acknowledged.value + paneId
        prefs?.edit()?.putString(KEY_ACKNOWLEDGED, _acknowledged.value.joinToString("\n"))?.apply()
    }

    fun markLastOpenedPane(paneId: String) {
        _lastOpenedPaneId.value = paneId
        prefs?.edit()?.putString(KEY_LAST_OPENED_PANE, paneId)?.apply()
    }

    fun clearLastOpenedPane() {
        _lastOpenedPaneId.value = null
        prefs?.edit()?.remove(KEY_LAST_OPENED_PANE)?.apply()
    }

    private fun loadAcknowledged(): Set<String> =
        prefs?.getString(KEY_ACKNOWLEDGED, null)?.split("\n")?.filter { it.isNotEmpty() }?.toSet()
            ?: emptySet()

    // ── Crew actions ─────────────────────────────────────────────────────────

    suspend fun catalogRefreshHandler(): Map<String, List<AgentModelOption>>? = crew.fetchModelCatalog()

    /** Renames an agent group (a `group:` window) through its first pane. */
    suspend fun renameAgentGroup(group: CrewProjectGroup, name: String) {
        val paneId = group.rows.firstOrNull()?.paneId ?: throw RelayError.Message("No pane in ${group.project}")
        withOptimisticName(group.project, name) {
            crew.renameAgentGroup(paneId, name, group.daemonIds.firstOrNull())
        }
    }

    /** Renames a crew through its crew id. */
    suspend fun renameCrew(group: CrewProjectGroup, name: String) {
        val crewId = group.manager?.crewId ?: group.rows.firstNotNullOfOrNull { it.crewId }
            ?: throw RelayError.Message("No crew id for ${group.project}")
        withOptimisticName(group.project, name) {
            crew.renameCrew(crewId, name, group.daemonIds.firstOrNull())
        }
    }

    suspend fun renameWindow(group: CrewProjectGroup, name: String) {
        if (group.isAgentGroup) renameAgentGroup(group, name) else renameCrew(group, name)
    }

    private suspend fun withOptimisticName(project: String, name: String, rename: suspend () -> Unit) {
        _optimisticNames.value = _optimisticNames.value + (project to name)
        try {
            rename()
        } catch (e: Exception) {
            _optimisticNames.value = _optimisticNames.value - project
            throw e
        }
    }

    /** Closes the whole window of an agent group. */
    suspend fun closeAgentGroup(group: CrewProjectGroup) {
        val paneId = group.rows.firstOrNull()?.paneId ?: return
        crew.killWindow(paneId, group.daemonIds.firstOrNull())
        load()
    }

    suspend fun disbandProject(project: String) {
        crew.disbandProject(project)
        _pendingCrews.value = _pendingCrews.value - project
        _optimisticNames.value = _optimisticNames.value - project
        load()
    }

    /** Agent groups are closed; crews are disbanded by project. */
    suspend fun disband(group: CrewProjectGroup) {
        if (group.isAgentGroup) closeAgentGroup(group) else disbandProject(group.project)
    }

    suspend fun removeCoworker(project: String, paneId: String) {
        crew.removeCoworker(project, paneId)
        load()
    }

    /** Binds the crew again with [coworker] as its manager and the other coworkers as members. */
    suspend fun promoteCoworkerToManager(project: String, coworker: SessionRow, coworkers: List<SessionRow>) {
        crew.bindCrew(project, coworker.paneId, CrewManagerRestore.memberIdsForPromote(coworkers, coworker.paneId))
        load()
    }

    /** Spawns a new manager beside the crew's first live coworker and binds the crew to it. */
    suspend fun spawnFreshManager(project: String) {
        val coworkers = CrewManagerRestore.sortedCoworkers(group(project)?.coworkers.orEmpty())
        val reference = coworkers.firstOrNull() ?: throw RelayError.Message(CrewManagerRestore.NO_LIVE_PANE_ERROR)
        val managerPaneId = crew.spawnAgent(
            reference.paneId,
            CrewManagerRestore.referenceAgentKind(coworkers),
            reference.windowName ?: project,
        )
        crew.bindCrew(project, managerPaneId, coworkers.map { it.paneId })
        load()
    }

    companion object {
        private const val KEY_ACKNOWLEDGED = "cb-sessions-acknowledged-v1"
        private const val KEY_LAST_OPENED_PANE = "cb-sessions-last-opened-pane-v1"

        /** Board sessions the user has not opened yet. */
        fun unacknowledgedCount(board: List<SessionRow>, acknowledged: Set<String>): Int =
            board.count { it.paneId !in acknowledged }
    }
}
