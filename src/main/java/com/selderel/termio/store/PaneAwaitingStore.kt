/*
 * Keeps a per-pane map of awaiting prompts and a map of option taps still awaiting confirmation,
 * both exposed as state flows, and forwards keystrokes, text replies and dismissals to the
 * AwaitingSource. start launches two collectors: one feeds status updates into ingest, the other
 * feeds control frames into ingestDaemonControl. The scope passed to start is also used for tap
 * timers, remote dismissals and error clearing, so those background steps are skipped before the
 * first start. Local dismissals are remembered by expiry time and prompt fingerprint, so a repeat
 * of the same prompt stays hidden. A new daemon session clears pending taps and dismissals, and an
 * account change clears all per-pane state.
 */
package com.selderel.termio.store

import com.selderel.termio.model.AwaitingOption
import com.selderel.termio.model.DaemonControlFrame
import com.selderel.termio.model.PaneStatus
import com.selderel.termio.model.RoutingConfigUpdatedFrame
import com.selderel.termio.model.SelectionStyle
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PaneAwaitingStore(
    private val source: AwaitingSource,
    coordinator: AccountResetCoordinator? = null,
    entitlementGate: EntitlementGateStore? = null,
    private val targetGrantStore: TargetGrantStore? = null,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val pendingTimeoutMs: Long = 5_000L,
) : AccountScopedStore {
    // Counts start calls minus stop calls; stop tears the collectors down only when this reaches
    // zero.
    var startCount = 0
        private set
    private var scope: CoroutineScope? = null
    private var statusJob: Job? = null
    private var controlJob: Job? = null

    // Held weakly, so once the gate store is collected, AccessStatus frames are dropped.
    private val entitlementGateRef = WeakReference(entitlementGate)
    private val _statuses = MutableStateFlow<Map<String, PaneStatus>>(emptyMap())
    val statuses: StateFlow<Map<String, PaneStatus>> = _statuses.asStateFlow()
    private val _pending = MutableStateFlow<Map<String, PendingTap>>(emptyMap())
    val pending: StateFlow<Map<String, PendingTap>> = _pending.asStateFlow()
    private val _lastReplyError = MutableStateFlow<String?>(null)
    val lastReplyError: StateFlow<String?> = _lastReplyError.asStateFlow()
    private val _lastRoutingConfigUpdate = MutableStateFlow<RoutingConfigUpdatedFrame?>(null)
    val lastRoutingConfigUpdate: StateFlow<RoutingConfigUpdatedFrame?> =
        _lastRoutingConfigUpdate.asStateFlow()

    // At most one expiry job per pane; a new tap cancels and replaces the previous one.
    private val pendingTimers = HashMap<String, Job>()
    // Clock time in millis until which a matching awaiting status for the pane is ignored;
    // Long.MAX_VALUE keeps it until a non-awaiting status or a new session clears it.
    private val dismissedUntil = HashMap<String, Long>()
    // Fingerprint of the dismissed prompt; a different prompt arriving during suppression lifts
    // the suppression.
    private val dismissedFingerprint = HashMap<String, AwaitingFingerprint>()
    // Last session id seen per device id; a change clears pending taps and dismissals.
    private val lastSeenSessionId = HashMap<String, String?>()

    // Registration lets the coordinator call resetForAccountChange on account switches.
    init {
        coordinator?.register(this)
    }

    // Unlike stop, this cancels the jobs whatever startCount is and empties the flows;
    // lastRoutingConfigUpdate and the saved scope are left as they are.
    override fun resetForAccountChange() {
        startCount = 0
        statusJob?.cancel()
        statusJob = null
        controlJob?.cancel()
        controlJob = null
        pendingTimers.values.forEach { it.cancel() }
        pendingTimers.clear()
        _statuses.value = emptyMap()
        _pending.value = emptyMap()
        _lastReplyError.value = null
        dismissedUntil.clear()
        dismissedFingerprint.clear()
        lastSeenSessionId.clear()
    }

    companion object {
        /**
         * Example: an Awaiting status with no options and the question "  " is false, and so is
         * any CREW_SIGNAL prompt.
         */
        fun isOwnerActionAwaiting(status: PaneStatus): Boolean {
            if (status !is PaneStatus.Awaiting) return false
            if (status.selectionStyle == SelectionStyle.CREW_SIGNAL) return false
            return status.options.isNotEmpty() || !status.question.isNullOrBlank()
        }

        fun approvalEntriesForDisplay(
            entries: List<AwaitingPaneEntry>,
            showApprovalPrompts: Boolean,
        ): List<AwaitingPaneEntry> {
            // With prompts hidden, only Awaiting entries that have options remain, so
            // question-only prompts are dropped.
            return entries.filter { entry ->
                showApprovalPrompts || (entry.status as? PaneStatus.Awaiting)?.options?.isNotEmpty() == true
            }
        }
    }

    // A pane never seen reports Idle.
    fun status(paneId: String): PaneStatus = _statuses.value[paneId] ?: PaneStatus.Idle

    fun isAwaiting(paneId: String): Boolean = _statuses.value[paneId] is PaneStatus.Awaiting

    // Unlike getAwaitingEntries, this includes crew-signal and empty prompts; both results are
    // sorted by pane id.
    fun getAwaitingPaneIds(): List<String> =
        _statuses.value.filter { it.value is PaneStatus.Awaiting }.keys.sorted()

    fun getAwaitingEntries(): List<AwaitingPaneEntry> =
        _statuses.value
            .filter { (_, status) -> isOwnerActionAwaiting(status) }
            .map { (paneId, status) -> AwaitingPaneEntry(paneId, status) }
            .sortedBy { it.paneId }

    fun pendingTap(paneId: String): PendingTap? = _pending.value[paneId]

    fun registerTap(paneId: String, option: AwaitingOption, style: SelectionStyle?) {
        // A newer tap for the same pane replaces the earlier one, timestamped by the injected
        // clock.
        _pending.value = _pending.value + (paneId to PendingTap(option.index, option.effectiveValue, style, now()))
        pendingTimers[paneId]?.cancel()
        // Without a scope no timer is set, and the tap remains until ingest, cancelTap or a
        // session change removes it.
        val currentScope = scope ?: return
        pendingTimers[paneId] = currentScope.launch {
            delay(pendingTimeoutMs)
            expirePending(paneId)
        }
    }

    fun cancelTap(paneId: String) {
        _pending.value = _pending.value - paneId
        pendingTimers.remove(paneId)?.cancel()
    }

    // Runs inside the timer coroutine itself, so it drops the job without cancelling it.
    private fun expirePending(paneId: String) {
        _pending.value = _pending.value - paneId
        pendingTimers.remove(paneId)
    }

    // The default suppresses the prompt indefinitely.
    fun dismissLocally(paneId: String, suppressSeconds: Double = Double.POSITIVE_INFINITY) {
        (_statuses.value[paneId] as? PaneStatus.Awaiting)?.let { awaiting ->
            dismissedFingerprint[paneId] = AwaitingFingerprint.of(awaiting.question, awaiting.options)
        }
        _statuses.value = _statuses.value + (paneId to PaneStatus.Idle)
        // Example: 2.5 seconds at clock 10_000 gives an expiry of 12_500.
        dismissedUntil[paneId] = if (suppressSeconds.isInfinite()) {
            Long.MAX_VALUE
        } else {
            now() + (suppressSeconds * 1_000).toLong()
        }
        cancelTap(paneId)
        // A failed remote dismiss is ignored, and the pane stays Idle locally.
        scope?.launch {
            runCatching { source.dismissPaneStatus(paneId) }
        }
    }

    fun restoreStatus(paneId: String, status: PaneStatus) {
        // Writes without checking dismissals or pending taps.
        _statuses.value = _statuses.value + (paneId to status)
    }

    suspend fun sendOption(paneId: String, option: AwaitingOption) {
        source.sendKeystroke(paneId, option.effectiveValue)
    }

    suspend fun sendReply(paneId: String, text: String) {
        try {
            source.sendText(paneId, text)
        } catch (t: Exception) {
            // An exception with a null or blank message gets the fallback text.
            val message = t.message.orEmpty().ifBlank { "Failed to send reply" }
            _lastReplyError.value = message
            scope?.launch {
                delay(5_000L)
                // Clears only if no newer error has replaced this one in the meantime.
                if (_lastReplyError.value == message) {
                    _lastReplyError.value = null
                }
            }
        }
    }

    fun start(scope: CoroutineScope) {
        startCount += 1
        // A repeat start while running only raises the count and keeps the first scope.
        if (statusJob != null || controlJob != null) return
        this.scope = scope
        statusJob = scope.launch {
            try {
                source.statusStream().collect { update ->
                    ingest(update.paneId, update.status)
                }
            } catch (e: Exception) {
                // A failed stream simply ends the job.
            }
        }
        controlJob = scope.launch {
            try {
                source.controlStream().collect { frame ->
                    ingestDaemonControl(frame)
                }
            } catch (e: Exception) {
                // A failed stream simply ends the job.
            }
        }
    }

    fun stop() {
        // The floor at zero stops extra stop calls from going negative; the scope stays set, so
        // later taps still launch timers in it.
        startCount = (startCount - 1).coerceAtLeast(0)
        if (startCount > 0) return
        statusJob?.cancel()
        statusJob = null
        controlJob?.cancel()
        controlJob = null
        pendingTimers.values.forEach { it.cancel() }
        pendingTimers.clear()
    }

    fun ingest(paneId: String, status: PaneStatus) {
        if (status is PaneStatus.Awaiting) {
            val until = dismissedUntil[paneId]
            // During active suppression, an awaiting prompt with the same fingerprint is dropped,
            // as is any prompt when no fingerprint was stored because the pane was not awaiting at
            // dismissal.
            if (until != null && now() < until) {
                val incoming = AwaitingFingerprint.of(status.question, status.options)
                val stored = dismissedFingerprint[paneId]
                if (stored == null || stored == incoming) return
                // A different prompt ends the suppression and is then applied below.
                dismissedUntil.remove(paneId)
                dismissedFingerprint.remove(paneId)
            }
        } else {
            // Any non-awaiting status ends suppression for the pane.
            dismissedUntil.remove(paneId)
            dismissedFingerprint.remove(paneId)
        }
        val previous = _statuses.value[paneId]
        _statuses.value = _statuses.value + (paneId to status)
        // A pending tap survives only if the pane was and still is Awaiting with the same
        // selection style; for example, a change from Awaiting to Idle drops the tap and its
        // timer.
        if (_pending.value[paneId] != null && !statusMatchesPending(status, previous)) {
            _pending.value = _pending.value - paneId
            pendingTimers.remove(paneId)?.cancel()
        }
    }

    private fun statusMatchesPending(
        status: PaneStatus,
        previous: PaneStatus?,
    ): Boolean {
        if (status !is PaneStatus.Awaiting || previous !is PaneStatus.Awaiting) return false
        return status.selectionStyle == previous.selectionStyle
    }

    fun ingestDaemonControl(frame: DaemonControlFrame) {
        // The grant refresh is launched for every frame kind, before the frame is dispatched.
        scope?.launch {
            targetGrantStore?.refreshAfterControlFrame()
        }
        when (frame) {
            is DaemonControlFrame.StateSnapshot -> {
                // Panes listed in the snapshot become Awaiting, with options renumbered from 1.
                val awaitingPaneIds = frame.frame.awaiting.map { it.paneId }.toSet()
                var merged = _statuses.value
                frame.frame.awaiting.forEach { item ->
                    val options = item.options.mapIndexed { index, option ->
                        AwaitingOption(index + 1, option.label, option.value)
                    }
                    merged = merged + (
                        item.paneId to PaneStatus.Awaiting(
                            options = options,
                            question = item.question,
                            selectionStyle = styleFromWire(item.style),
                        )
                    )
                }
                // Panes that were Awaiting but are missing from the snapshot become Idle;
                // non-awaiting panes absent from the snapshot keep their status.
                _statuses.value.forEach { (paneId, status) ->
                    if (status is PaneStatus.Awaiting && paneId !in awaitingPaneIds) {
                        merged = merged + (paneId to PaneStatus.Idle)
                    }
                }
                _statuses.value = merged
            }
            is DaemonControlFrame.DaemonSession -> {
                val previous = lastSeenSessionId[frame.frame.deviceId]
                // The first frame seen for a device counts as a new session too.
                if (previous == null || previous != frame.frame.sessionId) {
                    _pending.value = emptyMap()
                    dismissedUntil.clear()
                    dismissedFingerprint.clear()
                    pendingTimers.values.forEach { it.cancel() }
                    pendingTimers.clear()
                    lastSeenSessionId[frame.frame.deviceId] = frame.frame.sessionId
                }
            }
            is DaemonControlFrame.RoutingConfigUpdated -> {
                _lastRoutingConfigUpdate.value = frame.frame
            }
            is DaemonControlFrame.EntitlementStatus -> Unit
            // Apply control-plane gate to the shared gate store.
            is DaemonControlFrame.AccessStatus -> {
                entitlementGateRef.get()?.applyAccessStatus(frame.frame.accessAllowed, frame.frame.gateReason)
            }
        }
    }

    // A null or unrecognised wire string yields a null style.
    private fun styleFromWire(raw: String?): SelectionStyle? =
        when (raw) {
            "numbered" -> SelectionStyle.NUMBERED
            "menu-arrow" -> SelectionStyle.MENU_ARROW
            "yes-no" -> SelectionStyle.YES_NO
            "free-text-prompt" -> SelectionStyle.FREE_TEXT_PROMPT
            "free-text-options" -> SelectionStyle.FREE_TEXT_OPTIONS
            "crew-signal" -> SelectionStyle.CREW_SIGNAL
            else -> null
        }
}
