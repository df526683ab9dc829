package com.selderel.termio.store

import android.content.SharedPreferences
import android.util.Log
import com.selderel.termio.model.DaemonEntry
import com.selderel.termio.network.RelayClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine

/**
 * Owns the set of paired Mac daemons and which one is "active".
 *
 * The selected id is persisted through [persist] and restored from [persistedId]
 * on construction. [resetForAccountChange] clears the list, the selection and the
 * persisted id; the next [load] then picks a live daemon again.
 */
class DaemonStore internal constructor(
    private val loader: suspend () -> List<DaemonEntry>,
    coordinator: AccountResetCoordinator? = null,
    private val revoker: suspend (Int) -> Unit = {},
    private val persistedId: () -> Int? = { null },
    private val persist: (Int?) -> Unit = {},
    private val logger: (String) -> Unit = {},
) : AccountScopedStore {

    private val _daemons = MutableStateFlow<List<DaemonEntry>>(emptyList())
    val daemons: StateFlow<List<DaemonEntry>> = _daemons.asStateFlow()

    override fun resetForAccountChange() {
        _daemons.value = emptyList()
        _activeDaemonId.value = null
        persist(null)
    }

    // null ⇒ no daemon selected.
    private val _activeDaemonId = MutableStateFlow<Int?>(null)
    val activeDaemonId: StateFlow<Int?> = _activeDaemonId.asStateFlow()

    init {
        coordinator?.register(this)
        // Initializers run in declaration order, so _activeDaemonId must be declared above this
        // block or it is still null here.
        _activeDaemonId.value = persistedId()?.also { logger("restored selected daemonId=$it") }
    }

    val effectiveDaemonIdFlow: Flow<Int?> = combine(_daemons, _activeDaemonId) { list, active ->
        val liveCount = list.count { !it.revoked }
        // With zero or one live daemon, no id is routed even when one is selected.
        if (liveCount <= 1) null else active
    }
    val activeDaemonOfflineFlow: Flow<Boolean> = combine(_daemons, _activeDaemonId) { list, active ->
        val entry = list.firstOrNull { active != null && it.id == active }
        // An active id missing from the list reads as not offline.
        entry?.let { !it.connected } ?: false
    }

    /** True only when the active daemon is in the list and connected. Unlike
     *  [activeDaemonOfflineFlow], a daemon missing from the list yields false here. */
    val activeDaemonConfirmedOnlineFlow: Flow<Boolean> = combine(_daemons, _activeDaemonId) { list, active ->
        val a = list.firstOrNull { active != null && it.id == active }
        a != null && a.connected
    }

    /** Live (non-revoked) daemons only. */
    val liveDaemons: List<DaemonEntry> get() = _daemons.value.filter { !it.revoked }

    /** True when there is more than one live daemon to choose between. */
    val hasMultiple: Boolean get() = liveDaemons.size > 1

    val activeDaemon: DaemonEntry?
        get() {
            val id = _activeDaemonId.value ?: return null
            return _daemons.value.firstOrNull { it.id == id }
        }

    /** The active daemon is in the list and not connected. */
    val isActiveDaemonOffline: Boolean get() = activeDaemon?.let { !it.connected } ?: false

    /**
     * The active daemon id when more than one live daemon exists; null in single-daemon mode.
     */
    val effectiveDaemonId: Int?
        get() = if (hasMultiple) _activeDaemonId.value else null

    /**
     * The active daemon's id, or null when the active daemon is not in the list.
     */
    val activeRoutingDaemonId: Int? get() = activeDaemon?.id

    suspend fun load() {
        // A failing or null-returning loader leaves the previous list and selection unchanged.
        val fetched = runCatching { loader() }.getOrNull() ?: return
        _daemons.value = fetched
        val live = fetched.filter { !it.revoked }
        // The persisted id wins over the in-memory selection, but only while it names a live
        // daemon; a revoked or missing one falls through.
        val persisted = persistedId()
        if (persisted != null && live.any { it.id == persisted }) {
            _activeDaemonId.value = persisted
            return
        }

        // Keep the current selection while it is still a live daemon.
        val current = _activeDaemonId.value
        if (current != null && live.any { it.id == current }) {
            _activeDaemonId.value = current
            return
        }

        // Otherwise prefer a connected live daemon, then the first live one.
        val best = live.firstOrNull { it.connected }
        // With no live daemons this sets the selection to null.
        _activeDaemonId.value = best?.id ?: live.firstOrNull()?.id
    }

    // The id is not checked against the list. Null clears the persisted value.
    fun select(id: Int?) {
        _activeDaemonId.value = id
        persist(id)
        logger("selected daemonId=$id (persisted)")
    }

    suspend fun revoke(daemon: DaemonEntry) {
        revoker(daemon.id)
        // The persisted id is cleared before load() so load() cannot restore the revoked daemon.
        // If revoker throws, nothing is cleared.
        if (persistedId() == daemon.id) persist(null)
        if (_activeDaemonId.value == daemon.id) _activeDaemonId.value = null
        load()
    }

    companion object {
        private const val PREF_SELECTED_DAEMON_ID = "selected_daemon_id"

        fun relayBacked(
            relay: RelayClient,
            coordinator: AccountResetCoordinator? = null,
            prefs: SharedPreferences? = null,
        ): DaemonStore = DaemonStore(
            loader = { relay.daemons() },
            coordinator = coordinator,
            revoker = { id -> relay.revokeDaemon(id) },
            persistedId = {
                prefs?.getInt(PREF_SELECTED_DAEMON_ID, -1)
                    ?.takeIf { it > 0 }
            },
            persist = { id ->
                prefs?.edit()?.let { e ->
                    if (id == null) e.remove(PREF_SELECTED_DAEMON_ID) else e.putInt(PREF_SELECTED_DAEMON_ID, id)
                    // apply() updates the in-memory prefs at once and writes to disk in the
                    // background.
                    e.apply()
                }
            },
            logger = { msg -> Log.i("DaemonStore", msg) },
        )
    }
}
