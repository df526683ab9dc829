/*
 * Holds Compose-observable state for picking a tmux source. load() fetches the current source and
 * the candidate list through the relay API. onSelect sends an own-default candidate through
 * pendingConfirm, where it waits for confirmPending or dismissConfirm; any other candidate goes
 * straight to apply. apply launches the set request in the given scope, writes a status or error
 * message, then reloads and calls onSourceSwitched.
 */
package com.selderel.termio.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selderel.termio.model.TmuxSourceCandidate
import com.selderel.termio.network.RelayApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * tmux 数据源切换的控制器。加载候选列表 + 切换（含 fallback
 * 提示、自带 tmux 的确认）。
 */
class TmuxSourceController(
    private val daemonId: Int?,
    private val relayApi: RelayApi?,
    private val scope: CoroutineScope,
    private val loadFailedMsg: String,
    private val setFailedMsg: String,
    private val switchedFmt: String,   // %s = 当前源名
    private val fellBackFmt: String,   // %s = 请求的源名
    private val nameTermio: String,
    private val nameDefault: String,
    private val onSourceSwitched: () -> Unit = {},
) {
    // Stays "termio" until load() replaces it; with a null relayApi it is never updated.
    var current by mutableStateOf("termio")
        private set
    var candidates by mutableStateOf<List<TmuxSourceCandidate>>(emptyList())
        private set
    var loading by mutableStateOf(true)
        private set
    var loadError by mutableStateOf<String?>(null)
        private set
    var applying by mutableStateOf<String?>(null) // 正在切换的 value
        private set
    var statusMessage by mutableStateOf<String?>(null)
        private set
    var setError by mutableStateOf<String?>(null)
        private set
    var pendingConfirm by mutableStateOf<TmuxSourceCandidate?>(null) // 待确认的自带 tmux
        private set

    /** 当前源的展示名 */
    val currentDisplayName: String
        get() {
            // With no matching candidate, for example before load finishes, the raw value doubles
            // as the label.
            val c = candidates.firstOrNull { it.value == current }
            return displayNameOf(current, c?.label ?: current, nameTermio, nameDefault)
        }

    suspend fun load() {
        loading = true
        loadError = null
        // A null relayApi gives a null result, which counts as success with nothing to update, so
        // loadError stays null.
        runCatching { relayApi?.tmuxSourceList(daemonId) }
            .onSuccess { resp ->
                if (resp != null) {
                    current = resp.current
                    candidates = resp.candidates
                }
            }
            .onFailure { loadError = it.message ?: loadFailedMsg }
        loading = false
    }

    /** 自带 tmux 要确认，其它直接切。 */
    fun onSelect(cand: TmuxSourceCandidate) {
        if (cand.isOwnDefault) pendingConfirm = cand else apply(cand)
    }

    fun confirmPending() {
        val c = pendingConfirm ?: return
        pendingConfirm = null
        apply(c)
    }

    fun dismissConfirm() { pendingConfirm = null }

    private fun apply(cand: TmuxSourceCandidate) {
        // Ignores a selection while another switch is running, or when the source is already
        // current.
        if (applying != null || cand.value == current) return
        scope.launch {
            applying = cand.value
            setError = null
            statusMessage = null
            runCatching { relayApi?.tmuxSourceSet(cand.value, daemonId) }
                .onSuccess { resp ->
                    if (resp != null) {
                        current = resp.current
                        // fellBack means the daemon ended up on a different source, so the message
                        // names the requested candidate rather than resp.current.
                        val msg = if (!resp.fellBack) {
                            val nm = candidates.firstOrNull { it.value == resp.current }?.label ?: resp.current
                            switchedFmt.format(displayNameOf(resp.current, nm, nameTermio, nameDefault))
                        } else {
                            fellBackFmt.format(displayNameOf(cand.value, cand.label, nameTermio, nameDefault))
                        }
                        statusMessage = msg
                        // load runs in the same coroutine, so applying stays set until the reload
                        // finishes.
                        load()
                        onSourceSwitched()
                    }
                }
                .onFailure { setError = it.message ?: setFailedMsg }
            // Reached after both success and failure because runCatching swallows the exception.
            applying = null
        }
    }
}
