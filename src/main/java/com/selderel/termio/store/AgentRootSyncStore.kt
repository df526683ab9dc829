/*
 * Keeps the agent root path in a StateFlow backed by SharedPreferences and syncs it, along with
 * terminal font size and project order, with a remote account-preferences source. bindSync
 * supplies the coroutine scope, the fetch and push functions and the apply callbacks, then pulls
 * remote values once. Until it is called, local changes are stored but never pushed. Each outgoing
 * change is debounced by 600 ms per field. Remote values come back through applyRemote, which
 * writes the agent root locally and hands font size and project order to the bound callbacks.
 */
package com.selderel.termio.store

import android.content.SharedPreferences
import com.selderel.termio.model.AccountPrefsPush
import com.selderel.termio.model.AccountPrefsRemote
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AgentRootSyncStore(private val prefs: SharedPreferences) {
    /**
     * Seeded from preferences; a missing key or a null value yields an empty string.
     */
    private val _agentRoot = MutableStateFlow(prefs.getString(KEY_AGENT_ROOT, "") ?: "")

    val agentRoot: StateFlow<String> = _agentRoot.asStateFlow()

    private var syncScope: CoroutineScope? = null
    private var syncGet: (suspend () -> AccountPrefsRemote?)? = null
    private var syncPut: (suspend (AccountPrefsPush) -> Unit)? = null
    private var syncJob: Job? = null
    private var fontSyncJob: Job? = null
    private var orderSyncJob: Job? = null
    private var applyFontSize: (Float) -> Unit = {}
    private var applyProjectOrder: (List<String>) -> Unit = {}

    // Set while remote values are written locally so they are not pushed back.
    private var isApplyingRemote = false

    fun bindSync(
        scope: CoroutineScope,
        get: suspend () -> AccountPrefsRemote?,
        put: suspend (AccountPrefsPush) -> Unit,
        applyFontSize: (Float) -> Unit = {},
        applyProjectOrder: (List<String>) -> Unit = {},
    ) {
        syncScope = scope
        syncGet = get
        syncPut = put
        this.applyFontSize = applyFontSize
        this.applyProjectOrder = applyProjectOrder
        // Pulls remote values once right after binding; a failing or null fetch leaves local state
        // unchanged.
        scope.launch {
            runCatching { get() }.getOrNull()?.let { applyRemote(it) }
        }
    }

    fun setAgentRoot(value: String) {
        _agentRoot.value = value
        prefs.edit().putString(KEY_AGENT_ROOT, value).apply()
        // The flow update and local write happen even when sync is unbound; only the push is
        // skipped.
        scheduleSync()
    }

    fun refresh() {
        val get = syncGet ?: return
        val scope = syncScope ?: return
        scope.launch {
            runCatching { get() }.getOrNull()?.let { applyRemote(it) }
        }
    }

    fun fontSizeChanged(value: Float) {
        val put = syncPut ?: return
        val scope = syncScope ?: return
        // Cancelling the pending job debounces the push: two calls 200 ms apart push only the
        // second value, 600 ms after it.
        fontSyncJob?.cancel()
        fontSyncJob = scope.launch {
            delay(600)
            // Push errors are swallowed, so a failed push is not retried until the next change.
            runCatching {
                put(AccountPrefsPush(terminalFontSize = value))
            }
        }
    }

    fun projectOrderChanged(names: List<String>) {
        val put = syncPut ?: return
        val scope = syncScope ?: return
        orderSyncJob?.cancel()
        orderSyncJob = scope.launch {
            delay(600)
            runCatching {
                put(AccountPrefsPush(projectOrder = names))
            }
        }
    }

    private fun applyRemote(remote: AccountPrefsRemote) {
        remote.agentRoot?.let { remoteAgentRoot ->
            isApplyingRemote = true
            try {
                _agentRoot.value = remoteAgentRoot
                prefs.edit().putString(KEY_AGENT_ROOT, remoteAgentRoot).apply()
            } finally {
                isApplyingRemote = false
            }
        }
        remote.platforms?.android?.terminalFontSize?.let { applyFontSize(it) }
        // An empty remote list is ignored so it cannot wipe the local order.
        remote.projectOrder
            ?.takeIf { it.isNotEmpty() }
            ?.let { applyProjectOrder(it) }
    }

    private fun scheduleSync() {
        if (isApplyingRemote) return
        val put = syncPut ?: return
        val scope = syncScope ?: return
        // Captured before the delay, so the value pushed is the one at call time, and the push
        // carries only the agentRoot field.
        val snapshot = AccountPrefsPush(agentRoot = _agentRoot.value)
        syncJob?.cancel()
        syncJob = scope.launch {
            delay(600)
            runCatching {
                put(snapshot)
            }
        }
    }

    companion object {
        const val KEY_AGENT_ROOT = "agentRootPath"
    }
}
