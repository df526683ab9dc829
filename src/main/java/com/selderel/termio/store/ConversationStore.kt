package com.selderel.termio.store

import android.util.Log
import com.selderel.termio.model.AskUserQuestion
import com.selderel.termio.model.ContentBlock
import com.selderel.termio.model.ConversationEntry
import com.selderel.termio.model.ConversationEvent
import com.selderel.termio.model.FrozenEntry
import com.selderel.termio.model.MessageContent
import com.selderel.termio.model.PaneStatus
import com.selderel.termio.model.RemoteMessage
import com.selderel.termio.model.UserEntry
import com.selderel.termio.model.UserEntryFailureState
import com.selderel.termio.network.RelayError
import com.selderel.termio.network.SendDeliveryState
import com.selderel.termio.telemetry.FileSendTelemetry
import com.selderel.termio.telemetry.TelemetryClient
import com.selderel.termio.telemetry.TelemetryMetaValue
import com.selderel.termio.util.ContentFilter
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ConversationStore(
  val paneId: String,
  internal val source: ConversationSource,
  private val cache: MessageCache,
  private val daemonId: Int? = null,
  coordinator: AccountResetCoordinator? = null,
  // Optional durable outbox; when null, no outbox rows are restored on start.
  private val outbox: Outbox? = null,
  // Injected clock; defaults to the wall clock.
  private val now: () -> Long = { System.currentTimeMillis() },
  // Cap on initially loaded history per pane.
  private val messageHistoryLimit: Int = 4,
  private val daemonIdForDelivery: () -> Int? = { daemonId },
) : AccountScopedStore {
  override fun resetForAccountChange() {
    stop()
    entries.clear()
    publish()
    _liveStatus.value = PaneStatus.Idle
    _ui.value = UiState()
    // Transient per-account UI error (the ask-submit snackbar).
    _askSubmitError.value = null
    askUserQuestionMap.clear()
    agentAskFirstSeenMs.clear()
    _pendingAskUserQuestion.value = null
    // Record the reset moment as the cleared watermark.
    clearedWatermarkMs = now()
  }

  // Publishes a snapshot of `entries` to the feed. Call AFTER every `entries`
  // mutation so the UI sees exactly the stored list.
  private fun publish() {
    _entries.value = ArrayList(entries)
  }

  private var clearedWatermarkMs: Long = 0L
  private var scope: CoroutineScope? = null
  private var freshFetchJob: Job? = null
  private var conversationJob: Job? = null
  private var statusJob: Job? = null
  private var sendTick: Int = 0
  internal var pendingTurnSince: Long? = null
  private val retryJobs = HashMap<String, Job>()

  private val entries = ArrayList<ConversationEntry>()

  private val _entries = MutableStateFlow<List<ConversationEntry>>(emptyList())
  val entriesFlow: StateFlow<List<ConversationEntry>> = _entries.asStateFlow()

  private val _liveStatus = MutableStateFlow<PaneStatus>(PaneStatus.Idle)
  val liveStatus: StateFlow<PaneStatus> = _liveStatus.asStateFlow()

  internal val _ui = MutableStateFlow(UiState())
  val ui: StateFlow<UiState> = _ui.asStateFlow()

  /** AskUserQuestion tool_use blocks from the agent, awaiting user's answer. */
  internal val _pendingAskUserQuestion = MutableStateFlow<AskUserQuestion?>(null)
  val pendingAskUserQuestion: StateFlow<AskUserQuestion?> = _pendingAskUserQuestion.asStateFlow()

  // Transient ask-submit failure.
  private val _askSubmitError = MutableStateFlow<String?>(null)
  val askSubmitError: StateFlow<String?> = _askSubmitError.asStateFlow()

  internal val askUserQuestionMap = LinkedHashMap<String, AskUserQuestion>() // toolUseId → question
  internal val dismissedAskUserQuestionIds = HashSet<String>()
  internal val resolvedAskUserQuestionIds = HashSet<String>()

  // First-seen times for agent-asks-derived questions, keyed by toolUseId.
  private val agentAskFirstSeenMs = HashMap<String, Long>()

  internal var rawBuffer: String = ""

  var offlineGraceAttempts: Int = 5
  var offlineRetryIntervalMs: Long = 1_200L

  // Delays between automatic retries.
  private val autoRetryIntervalsMs = longArrayOf(2_000, 5_000, 10_000)

  // ── Lifecycle ────────────────────────────────────────────────────────────

  init {
    coordinator?.register(this)
  }

  fun start(scope: CoroutineScope, seedStatus: PaneStatus = PaneStatus.Idle) {
    this.scope = scope
    // The seed status applies only while the status is still Idle, so a repeated start never
    // overwrites a live status.
    if (_liveStatus.value is PaneStatus.Idle) {
      _liveStatus.value = seedStatus
      if (seedStatus.isActive) {
        // An active seed marks a turn as pending from this moment and empties the raw buffer.
        pendingTurnSince = now()
        rawBuffer = ""
      }
    }
    scope.launch {
      // The watermark is loaded first so that the cache filter below uses the stored value and not
      // the initial 0.
      clearedWatermarkMs = cache.clearedWatermarkMs() ?: 0L
      // Seed from the cache only when nothing is shown yet.
      if (entries.isEmpty()) {
        // Reads three times the history cap, never fewer than 3 rows (a cap of 4 reads 12), and
        // then drops rows that fall under the cleared watermark.
        val recent = cache.loadRecent(paneId(), maxOf(messageHistoryLimit, 1) * 3)
          .filter { !isCleared(it) }
        if (recent.isNotEmpty()) {
          entries.addAll(recent)
          publish()
        }
      }
      // Restore outbox rows that are not already in the feed.
      val rows = outbox?.forPane(paneId, daemonId)
      if (rows != null) {
        for (row in rows) {
          // Outbox rows whose uuid is already in the feed, for example from the cache seed, are
          // skipped so no entry appears twice.
          if (entries.any { it.id == row.entryUuid }) continue
          // Only the "failed" and "unknown" states carry a failure marker. Any other state
          // restores as a plain entry.
          val failure: UserEntryFailureState? = when (row.state) {
            "failed" -> UserEntryFailureState.SendFailed(row.lastError ?: "Not delivered")
            "unknown" -> UserEntryFailureState.DeliveryUnknown(row.lastError ?: "No confirmation from the agent")
            else -> null
          }
          val entry = UserEntry(
            row.entryUuid,
            paneId,
            row.text,
            createdAtMs = row.createdAtMs,
            failureState = failure,
          )
          appendOrUpdate(ConversationEntry.User(entry))
        }
      }
      // The earlier fetch is cancelled so that repeated starts never run two fresh fetches at
      // once.
      freshFetchJob?.cancel()
      freshFetchJob = scope.launch { fetchFreshSinceCache() }
      scope.launch { hydratePendingAgentAsks() }
    }
    // Live streams start right away and do not wait for the cache and outbox restore above.
    startLiveStreams(scope)
  }

  suspend fun hydratePendingAgentAsks() {
    Log.d("ConversationStore", "pending asks: GET /api/agent-asks/pending pane=$paneId")
    for (question in source.pendingAgentAsks(paneId).orEmpty()) {
      // Dismissed, resolved or already held questions are skipped, so re-running the hydration
      // never raises them again.
      if (!dismissedAskUserQuestionIds.contains(question.toolUseId) &&
        !resolvedAskUserQuestionIds.contains(question.toolUseId) &&
        !askUserQuestionMap.containsKey(question.toolUseId)
      ) {
        askUserQuestionMap[question.toolUseId] = question
        // getOrPut keeps the first-seen time from an earlier sighting.
        agentAskFirstSeenMs.getOrPut(question.toolUseId) { now() }
        // When several questions qualify, the last one becomes the pending question.
        _pendingAskUserQuestion.value = question
      }
    }
  }

    /** (Re)starts collection of the conversation stream and the pane status stream. */
    private fun startLiveStreams(scope: CoroutineScope) {
        // Cancelling first keeps at most one collector per stream when this is called again.
        conversationJob?.cancel()
        conversationJob = scope.launch {
            try {
                source.conversationStream(paneId, messageHistoryLimit, daemonId)
                    .collect(ConversationStreamCollector(this@ConversationStore))
            } catch (e: Exception) {
                // A failing stream ends quietly.
            }
        }
        statusJob?.cancel()
        statusJob = scope.launch {
            try {
                source.paneStatusStream(paneId).collect(ConversationStorePaneStatusCollector(this@ConversationStore))
            } catch (e: Exception) {
                // A failing stream ends quietly.
            }
        }
    }

    fun stop() {
        conversationJob?.cancel()
        conversationJob = null
        statusJob?.cancel()
        statusJob = null
        freshFetchJob?.cancel()
        freshFetchJob = null
        // The map is cleared after cancelling so no stale jobs stay tracked. The scope is kept, so
        // retryFetch can restart everything.
        for (job in retryJobs.values) {
            job.cancel()
        }
        retryJobs.clear()
    }

    fun retryFetch() {
        // The UI is reset to loading even when there is no scope and nothing gets fetched.
        _ui.value = _ui.value.copy(isDaemonOffline = false, isDaemonReconnecting = true, offlineSinceMs = null)
        val scope = this.scope ?: return
        freshFetchJob?.cancel()
        freshFetchJob = scope.launch { fetchFreshSinceCache() }
        startLiveStreams(scope)
    }

    /**
     * Pane id prefixed with the owning daemon, or the bare id when there is no daemon.
     */
    private fun paneId(): String =
        if (daemonId == null) paneId else "d$daemonId/$paneId"


    /**
     * Applies a live pane-status update. Two behaviors:
     *   - Every update is stored in [_liveStatus].
     *   - busy->idle composes a frozen entry from text accumulated since the
     *     busy edge (see [rawBuffer]) and adds it through [appendOrUpdate].
     */
    internal fun applyStatus(status: PaneStatus) {
        // The previous status must be read before it is overwritten, or the busy/idle edges below
        // cannot be detected.
        val prev = _liveStatus.value
        _liveStatus.value = status

        val wasActive = prev.isActive
        val isActive = status.isActive

        if (!wasActive && isActive) {
            pendingTurnSince = now()
            // Start with a fresh accumulator for the new turn.
            rawBuffer = ""
        }

        val start = pendingTurnSince
        // An idle edge with an empty buffer adds no entry and leaves pendingTurnSince set. For
        // example, a start of 10_000 and now 12_500 give a durationSecs of 2.5.
        if (wasActive && !isActive && start != null && rawBuffer.isNotEmpty()) {
            val durationSecs = (now() - start) / 1000.0
            val entry = FrozenEntry(UUID.randomUUID().toString(), start, durationSecs, rawBuffer)
            appendOrUpdate(ConversationEntry.Frozen(entry))
            pendingTurnSince = null
            rawBuffer = ""
        }
    }

    // Any status other than Idle counts as an active turn.
    private val PaneStatus.isActive: Boolean get() = this !is PaneStatus.Idle

    // Resumes after the newest cached entry's persisted timestamp, or from 0 when nothing is
    // cached. With 5 grace attempts at 1_200 ms, up to six calls are made, and the offline state
    // appears only after the sixth consecutive DaemonOffline, about 6 s in.
    internal suspend fun fetchFreshSinceCache() {
        val since = entries.lastOrNull()?.persistedTimestampMs ?: 0L
        var attempts = 0
        while (true) {
            try {
                // At most 200 messages are requested per fetch.
                val remote = source.messages(paneId, since, 200)
                _ui.value = _ui.value.copy(
                    isDaemonOffline = false,
                    isDaemonReconnecting = false,
                    offlineReason = null,
                    offlineSinceMs = null,
                )
                mergeRemote(remote)
                return
            } catch (err: RelayError.DaemonOffline) {
                attempts += 1
                if (attempts > offlineGraceAttempts) {
                    _ui.value = _ui.value.copy(
                        isDaemonOffline = true,
                        isDaemonReconnecting = false,
                        offlineReason = err.reason,
                        offlineSinceMs = _ui.value.offlineSinceMs ?: now(),
                    )
                    return
                }
                _ui.value = _ui.value.copy(isDaemonReconnecting = true)
                delay(offlineRetryIntervalMs)
            } catch (e: Exception) {
                // Other failures stop the loading state but do not mark the pane offline.
                _ui.value = _ui.value.copy(isDaemonReconnecting = false)
                return
            }
        }
    }

    // Client-side clear floor: entries at or before the clear watermark are dropped.
    private fun isCleared(entry: ConversationEntry): Boolean =
        clearedWatermarkMs > 0L && entry.persistedTimestampMs <= clearedWatermarkMs

    /** Sorts by timestamp, skips cleared, known and recently duplicated entries, merges the rest. */
    fun mergeRemote(remote: List<RemoteMessage>) {
        if (remote.isEmpty()) return

        // The ids are snapshotted once, so repeats inside the same batch pass this check and reach
        // appendOrUpdate, which upserts by id.
        val knownIds = entries.map { it.id }.toSet()
        // Ascending timestamp order makes entries get appended oldest first.
        for (msg in remote.sortedWith(ConversationStoreMergeRemoteComparator())) {
            val entry = entryFromRemote(msg) ?: continue
            if (isCleared(entry)) continue
            if (entry.id in knownIds) continue
            // Skip an entry that duplicates one already shown within the dedup window.
            if (hasRecentDuplicate(entry, USER_ECHO_DEDUP_WINDOW_MS)) continue
            appendOrUpdate(entry)
        }
    }

    /**
     * Records the user's message, queues it in the outbox, delivers it and records the
     * outcome, including the offline, indeterminate and failure branches.
     */
    suspend fun send(text: String, images: List<ByteArray> = emptyList()) {
        // One UUID keys both the conversation entry and its outbox record.
        val entryUuid = UUID.randomUUID().toString()
        val entry = UserEntry(
            id = entryUuid,
            paneId = paneId,
            text = text,
            // null when the message carries no images
            localImageData = if (images.isEmpty()) null else images,
            createdAtMs = now(),
        )
        // The entry is appended and published before delivery, so it stays visible whether
        // delivery succeeds or fails.
        entries += ConversationEntry.User(entry)
        publish()
        // Mark a send as in flight.
        sendTick += 1
        _ui.value = _ui.value.copy(pendingSend = true)
        TelemetryClient.log(
            eventKind = "message_sent",
            meta = buildMap {
                // daemon_id is left out of the metadata when null.
                if (daemonId != null) put("daemon_id", TelemetryMetaValue.IntVal(daemonId))
            },
        )

        // Queue the entry in the outbox before delivering it; it is confirmed on delivery
        // and marked failed or unknown otherwise.
        outbox?.enqueue(entryUuid, paneId, daemonId, text, images, entry.createdAtMs)
        // markInflight sits inside the try, so a failure there is caught like a delivery failure
        // and the finally block still clears sendInFlight.
        try {
            outbox?.markInflight(entryUuid)
            deliver(entryUuid, text, images, )
            outbox?.confirm(entryUuid)
            // Delivered: clear the offline and error state.
            _ui.value = _ui.value.copy(isDaemonOffline = false, lastSendError = null, offlineReason = null, offlineSinceMs = null)
        } catch (e: RelayError.DaemonOffline) {
            // Rejected because the daemon is offline: mark the outbox entry failed and show
            // the offline state with the daemon-supplied reason.
            outbox?.markFailed(entryUuid, e.reason ?: "daemon_offline")
            // offlineReason is overwritten on every offline rejection, even with null.
            _ui.value = _ui.value.copy(
                isDaemonOffline = true,
                offlineReason = e.reason,
                // Keep the time the daemon was first seen offline.
                offlineSinceMs = _ui.value.offlineSinceMs ?: now(),
            )
            // The outbox gets the raw reason or "daemon_offline", while the entry gets
            // daemonOfflineReason's mapping.
            markFailure(entryUuid, daemonOfflineReason(e.reason))
        } catch (e: RelayError.IndeterminateDelivery) {
            // The daemon may or may not have received the message: mark it unknown rather
            // than failed, and schedule the soft notice.
            outbox?.markUnknown(entryUuid, e.underlying.message ?: "indeterminate")
            // Unlike the generic branch, there is no markFailure, error flash or auto-retry here,
            // since the message may already have arrived.
            scheduleIndeterminateSoftNotice(entryUuid)
        } catch (e: Exception) {
            // Generic delivery failure.
            outbox?.markFailed(entryUuid, e.message ?: "send failed")
            markFailure(entryUuid, e.message ?: "Failed to deliver")
            flashError("Failed to deliver — tap Retry")
            scheduleAutoRetry(entryUuid, attempt = 1)
        } finally {
            // Releases in-flight state.
            _ui.value = _ui.value.copy(pendingSend = false)
        }
    }

    suspend fun sendFile(
        fileData: ByteArray,
        filename: String,
        mimeType: String,
        text: String = "",
    ) {
        _ui.value = _ui.value.copy(pendingSend = true)
        FileSendTelemetry.uploadInvoked()
        try {
            // Only the first returned path is used; an empty result leaves the path null.
            val filePath = source.uploadFile(
                paneId, fileData, filename, mimeType, text, daemonIdForDelivery(),
            ).firstOrNull()
            val notice = FileDeliveryNotice(
                filename = filename,
                path = filePath,
            )
            _ui.value = _ui.value.copy(
                fileDeliveryNotice = notice,
            )
            // The notice goes out in its own coroutine so this call does not wait for it; with no
            // scope, no notice is sent.
            scope?.launch { clearFileDeliveryNotice(notice) }
        } catch (error: RelayError.DaemonOffline) {
            flashError("File was not delivered: ${error.reason ?: "daemon offline"}")
        } catch (error: RelayError.FileDeliveryPending) {
            showFileConfirmationPending(filename)
            // Pending delivery also starts a follow-up, while indeterminate delivery below only
            // shows the pending state.
            scope?.launch { pollFileDelivery(error, filename) }
        } catch (_: RelayError.IndeterminateDelivery) {
            showFileConfirmationPending(filename)
        } catch (error: Exception) {
            flashError("File was not delivered: ${error.message ?: "delivery failed"}")
        } finally {
            // Runs on every exit path, including the caught failures, so the sending flag never
            // stays set after this call.
            _ui.value = _ui.value.copy(pendingSend = false)
        }
    }

    fun reportFileSelectionFailure(message: String) {
        flashError(message)
    }

    @Throws(RelayError::class)
    private suspend fun deliver(entryUuid: String, text: String, images: List<ByteArray>) {
        if (images.isEmpty()) {
            source.send(paneId, text, entryUuid, "C-m", daemonId)
            return
        }
        source.uploadImages(
            paneId = paneId,
            images = images,
            mimeTypes = List(images.size) { "image/jpeg" },
            text = text,
            entryUuid = entryUuid,
            daemonId = daemonId,
        )
    }

    /** Asks the source to stop the agent. Failures are ignored. */
    suspend fun stopAgent() {
        runCatching { source.stopAgent(paneId) }
    }

    /** Sends key sequences to the agent. Failures are ignored. */
    suspend fun sendKey(keys: List<String>) {
        runCatching { source.sendKey(paneId, keys) }
    }

    fun retryAll() {
        // Retries only failed user entries that have an id, each in its own coroutine, and none
        // without a scope.
        entries.mapNotNull { (it as? ConversationEntry.User)?.entry }
            .filter { it.failureState != null }
            .mapNotNull { it.id }
            .forEach { retryId -> scope?.launch { retry(retryId) } }
    }

    suspend fun discardFailedMessage(entryId: String) {
        val matches = entries.any { entry ->
            val userEntry = (entry as? ConversationEntry.User)?.entry ?: return@any false
            userEntry.id == entryId && userEntry.failureState != null
        }
        // Only a user entry with that id that has a failure state can be discarded.
        if (!matches) return
        // The running retry is cancelled before the outbox entry is discarded.
        retryJobs.remove(entryId)?.cancel()
        outbox?.discard(entryId)
        // Publishes only when an entry was actually removed.
        if (entries.removeAll { it.id == entryId }) {
            publish()
        }
    }

    suspend fun discardAllFailedMessages() {
        val failedIDs = entries.mapNotNull { entry ->
            when (entry) {
                is ConversationEntry.User -> entry.entry.id.takeIf { entry.entry.failureState != null }
                else -> null
            }
        }
        // Failed IDs are gathered first, so the loop does not walk `entries` while each discard
        // runs.
        for (id in failedIDs) {
            discardFailedMessage(id)
        }
    }

    suspend fun retry(entryId: String) {
        // A pending retry job for this entry is cancelled first so it cannot fire during this
        // retry.
        retryJobs.remove(entryId)?.cancel()
        val index = entries.indexOfFirst { it.id == entryId }
        if (index < 0) return
        val prior = (entries[index] as? ConversationEntry.User)?.entry ?: return
        // Failure state is cleared and published before delivery, so the entry shows as pending
        // while sending.
        entries[index] = ConversationEntry.User(
            prior.copy(failureState = null),
        )
        publish()

        // In-memory images first, then whatever the outbox persisted for this entry.
        val images: List<ByteArray> =
            prior.localImageData
                ?: outbox?.byUuid(prior.id)?.let { outbox!!.loadImages(it) }
                ?: emptyList()
        try {
            outbox?.markInflight(entryUuid = prior.id)
            deliver(entryUuid = prior.id, text = prior.text, images = images)
            outbox?.confirm(prior.id)
        } catch (e: RelayError.DaemonOffline) {
            outbox?.markFailed(entryUuid = prior.id, error = e.reason ?: "daemon_offline")
            _ui.value = _ui.value.copy(
                isDaemonOffline = true,
                offlineReason = e.reason,
                offlineSinceMs = _ui.value.offlineSinceMs ?: now(),
            )
            markFailure(prior.id, daemonOfflineReason(e.reason))
        } catch (e: RelayError.IndeterminateDelivery) {
            outbox?.markUnknown(entryUuid = prior.id, error = e.underlying.message ?: "indeterminate")
            scheduleIndeterminateSoftNotice(prior.id)
        } catch (e: Exception) {
            outbox?.markFailed(entryUuid = prior.id, error = e.message ?: "send failed")
            markFailure(prior.id, e.message ?: "Failed to deliver")
        }
    }

    suspend fun resendEdited(oldEntryId: String, newText: String) {
        // An offline check happens before anything is removed, so a rejected edit keeps the old
        // entry.
        if (_ui.value.isDaemonOffline) {
            flashError("Can't send while Termio is unavailable")
            return
        }
        val oldIndex = entries.indexOfFirst { it.id == oldEntryId }
        val oldEntry = (entries.getOrNull(oldIndex) as? ConversationEntry.User)?.entry
        // Images are read before the old entry is removed and its outbox record discarded below.
        val carriedImages: List<ByteArray> =
            oldEntry?.localImageData
                ?: outbox?.byUuid(oldEntryId)?.let { outbox!!.loadImages(it) }
                ?: emptyList()

        if (oldIndex >= 0) {
            entries.removeAt(oldIndex)
            publish()
        }
        outbox?.discard(oldEntryId)
        send(newText, carriedImages)
    }

    private fun scheduleAutoRetry(entryId: String, attempt: Int) {
        // Attempts are 1-based. With three intervals, attempts 1 to 3 run and attempt 4 ends the
        // chain.
        if (attempt > autoRetryIntervalsMs.size) return
        val scope = this.scope ?: return
        retryJobs[entryId] = scope.launch {
            delay(autoRetryIntervalsMs[attempt - 1])
            if (!isActive) return@launch
            // Drop this job's map entry before retrying. A failed retry stores the next attempt's
            // job under the same id, and removing it afterwards would discard that job.
            retryJobs.remove(entryId)
            performAutoRetry(entryId, attempt)
        }
    }

    private suspend fun performAutoRetry(entryId: String, attempt: Int) {
        val i = entries.indexOfFirst { it.id == entryId }
        if (i < 0) return
        val e = (entries[i] as? ConversationEntry.User)?.entry ?: return
        // Skip entries that are no longer marked failed.
        if (e.failureState == null) return
        if (e.failureState is UserEntryFailureState.DeliveryUnknown) return // Indeterminate entries are not retried silently

        // Hidden move back to pending.
        entries[i] = ConversationEntry.User(e.copy(failureState = null))
        publish()

        try {
            outbox?.markInflight(e.id)
            deliver(e.id, e.text, e.localImageData ?: emptyList())
            outbox?.confirm(e.id)
        } catch (offline: RelayError.DaemonOffline) {
            outbox?.markFailed(e.id, offline.reason ?: "daemon_offline")
            // Keep the first offline timestamp across repeated failures.
            _ui.value = _ui.value.copy(
                isDaemonOffline = true,
                offlineReason = offline.reason,
                offlineSinceMs = _ui.value.offlineSinceMs ?: now(),
            )
            markFailure(e.id, daemonOfflineReason(offline.reason))
        } catch (delivery: RelayError.IndeterminateDelivery) {
            // Delivery outcome is unknown: record it and schedule the soft notice.
            outbox?.markUnknown(e.id, delivery.underlying.message ?: "indeterminate")
            scheduleIndeterminateSoftNotice(e.id)
        } catch (error: Exception) {
            outbox?.markFailed(e.id, error.message ?: "send failed")
            markFailure(e.id, error.message ?: "Failed to deliver")
            // Only generic errors chain another retry. Offline and indeterminate outcomes end the
            // chain.
            scheduleAutoRetry(entryId, attempt + 1)
        }
    }

    private fun scheduleIndeterminateSoftNotice(entryId: String) {
        val scope = this.scope ?: return
        // Cancel any pending auto-retry for this entry, so only one job per id is tracked and a
        // retry cannot run alongside the notice.
        retryJobs[entryId]?.cancel()
        retryJobs[entryId] = scope.launch {
            // The Indeterminate notice appears 28s after the affected send.
            delay(28_000L)
            if (!isActive) return@launch
            retryJobs.remove(entryId)
            resolveIndeterminate(entryId)
        }
    }

    /**
     * Resolve an INDETERMINATE (`COMMITTED`-without-proof) send. The daemon's
     * opaque, authoritative `sendStatus` probe is consulted first:
     *
     *  - `COMMITTED` -> the agent owns the turn; promote quietly and clear a
     *    provisional false-failure badge without counting a real send failure.
     *  - `ABSENT` -> the daemon no longer has the send; fail definitively.
     *  - `PENDING`, or any probe failure (fail-open), -> fall back to the legacy
     *    transcript-view heuristic: the entry is latest -> ambiguity-fail;
     *    trailed by other entries (or gone) -> treat it as committed.
     */
    private suspend fun resolveIndeterminate(entryId: String) {
        val repo = source
        val status =
            try {
                repo.sendStatus(entryId)
            } catch (t: Throwable) {
                // fail-open: a failed probe falls back to the local transcript heuristic
                null
            }
        when (status) {
            SendDeliveryState.COMMITTED -> {
                // The outbox is confirmed even when the entry is no longer in the transcript.
                outbox?.confirm(entryId)
                // the daemon's sendStatus proof trumps our heuristic: the agent
                // committed it, so clear the provisional false-failure badge and do not
                // bump sendFailureCount (the committed proof is the source of truth).
                val i = entries.indexOfFirst { it.id == entryId }
                ((entries.getOrNull(i) as? ConversationEntry.User)?.entry)?.let { pick ->
                    if (i >= 0 && pick.failureState != null) {
                        entries[i] = ConversationEntry.User(pick.copy(failureState = null))
                        publish()
                    }
                }
                return
            }
            SendDeliveryState.ABSENT -> {
                // definitive: the daemon forgot the send, so it was not delivered.
                markFailure(entryId, "No confirmation from the agent")
                return
            }
            SendDeliveryState.PENDING,
            null,
            -> resolveIndeterminateViaHeuristic(entryId)
        }
    }

    /** Transcript-view heuristic for an indeterminate send (see resolveIndeterminate). */
    private suspend fun resolveIndeterminateViaHeuristic(entryId: String) {
        val i = entries.indexOfFirst { it.id == entryId }
        // Only the last entry counts as ambiguous. A missing entry (i = -1, which also covers an
        // empty list) or one trailed by later rows takes the else branch and is confirmed.
        if (i >= 0 && i >= entries.size - 1) {
            val pick0 = entries.getOrNull(i) as? ConversationEntry.User
            ((pick0)?.entry)?.let { pick ->
                if (i >= 0 && pick.failureState == null) {
                    // ambiguity-fail: a badge, no overlay
                    entries[i] =
                        ConversationEntry.User(
                            pick.copy(
                                failureState =
                                    UserEntryFailureState.DeliveryUnknown("No confirmation from the agent")
                            )
                        )
                    publish()
                    _ui.value = _ui.value.copy(sendFailureCount = _ui.value.sendFailureCount + 1)
                }
            }
        } else {
            outbox?.confirm(entryId)
        }
    }

    /** Surface a send as failed on its pending user entry (badge, no transcript row). */
    private fun markFailure(entryId: String, reason: String) {
        val i = entries.indexOfFirst { it.id == entryId }
        if (i < 0) return
        // Silently does nothing if the entry is gone, is not a user row, or has no entry. Unlike
        // the heuristic, it overwrites any existing badge and always counts.
        val pick = entries[i] as? ConversationEntry.User ?: return
        val entry = pick.entry ?: return
        // persistent inline badge on the entry; the transcript carries no failure row
        entries[i] =
            ConversationEntry.User(
                entry.copy(failureState = UserEntryFailureState.SendFailed(reason))
            )
        publish()
        _ui.value = _ui.value.copy(sendFailureCount = _ui.value.sendFailureCount + 1)
    }

    private fun flashError(message: String) {
        _ui.value = _ui.value.copy(lastSendError = message)
        val s = scope ?: return
        s.launch {
            delay(5_000)
            // Only clears when no different message has replaced this one in the meantime.
            if (_ui.value.lastSendError == message) {
                _ui.value = _ui.value.copy(lastSendError = null)
            }
        }
    }

    /**
     * Show a pending-confirmation notice for [filename]; it is cleared after
     * 4 s unless another notice replaced it meanwhile.
     */
    private fun showFileConfirmationPending(filename: String) {
        val notice =
            FileDeliveryNotice(
                filename = filename,
                path = null,
                state = FileDeliveryState.CONFIRMATION_PENDING,
            )
        _ui.value = _ui.value.copy(fileDeliveryNotice = notice)
        val s = scope ?: return
        s.launch {
            delay(4_000)
            if (_ui.value.fileDeliveryNotice == notice) {
                _ui.value = _ui.value.copy(fileDeliveryNotice = null)
            }
        }
    }

    /** The reason message for a refused (offline) send; names the active account. */
    private fun daemonOfflineReason(account: String?): String {
        // With no account known, the message falls back to a generic sign-in hint.
        account?.let { return "No computer is paired to account '$it'" }
        return "No computer is paired — sign into the account running the daemon"
    }

    /**
     * Add [entry] to the transcript, replacing any existing entry that
     * shares the same id. Always publishes a fresh [UiState]. Caps the
     * history at [messageHistoryLimit] user-prompts × 3 — older rows
     * drop out the top after the next [appendOrUpdate].
     */
    internal fun appendOrUpdate(entry: ConversationEntry) {
        val idx = entries.indexOfFirst { it.id == entry.id }
        if (idx >= 0) {
            // An update keeps its original position rather than moving to the end.
            entries[idx] = entry
        } else {
            entries.add(entry)
        }
        // The cap is applied before publishing so observers never see more than the cap.
        enforceHistoryCap()
        publish()
        // write-through: persist the entry under this pane.
        cache.record(entry, paneId())
    }

    /**
     * Drop older entries so the in-memory transcript keeps at most
     * `3 × messageHistoryLimit` entries.
     */
    private fun enforceHistoryCap() {
        // A limit of zero or less still keeps 3 entries. With a limit of 10 the cap is 30, so 32
        // entries lose the 2 at the front.
        val maxEntries = 3 * maxOf(messageHistoryLimit, 1)
        val over = entries.size - maxEntries
        if (over > 0) {
            repeat(over) { entries.removeAt(0) }
        }
    }

    /**
     * Translate a [RemoteMessage] into a
     * [ConversationEntry] the transcript can render. Returns `null`
     * when [msg] is unrecognized (unknown role, no content). The user
     * variant requires a non-empty `content`.
     */
    private fun entryFromRemote(msg: RemoteMessage): ConversationEntry? {
        // Each call mints a fresh id for an id-less message. The same message arriving twice
        // therefore never matches in appendOrUpdate and is added again.
        val id = msg.id ?: UUID.randomUUID().toString()
        // With no server timestamp, the entry is stamped with the injected clock at translation
        // time.
        val tsMs = msg.createdAtMs ?: now()
        // Null content reads as empty. User rows drop it, but an assistant row keeps an empty
        // rendering.
        val text = msg.content ?: ""
        return when (msg.role) {
            "user" ->
                if (text.isEmpty()) null
                else
                    ConversationEntry.User(
                        entry =
                            UserEntry(
                                id = id,
                                paneId = paneId,
                                text = text,
                                imagePaths = msg.imagePaths,
                                createdAtMs = tsMs,
                            ),
                    )
            "assistant" ->
                ConversationEntry.Frozen(
                    entry =
                        FrozenEntry(
                            id = id,
                            sentAtMs = tsMs,
                            frozenElapsedSec = 0.0,
                            rawSnapshot = text,
                        )
                )
            else -> null
        }
    }

    /** Builds an entry from a conversation event, or returns null when the event adds nothing:
     *  empty or injected user text, a user message that confirms a recent optimistic send,
     *  an assistant message without visible content, or a recent duplicate. */
    internal fun entryFrom(event: ConversationEvent): ConversationEntry? {
        val text = textFrom(event.message?.content)
        // A missing or unparseable timestamp falls back to the current time.
        val timestampMs = event.timestamp?.let { parseEventTimestamp(it) } ?: now()
        return when (event.type) {
            "user" -> {
                val stripped = stripImagePathPrefix(text)
                if (stripped.isEmpty() || isInjectedUserEnvelope(stripped)) return null
                // 300 000 ms is a 5-minute window on either side of the event time.
                val matched = matchRecentOptimistic(stripped, 300_000L, timestampMs)
                if (matched != null) {
                    // The server echoed an optimistic send: stop retrying it and confirm it.
                    retryJobs.remove(matched.id)?.cancel()
                    // Confirmation runs asynchronously and is skipped when scope or outbox is
                    // null; the entry stays in the list either way.
                    scope?.launch { outbox?.confirm(matched.id) }
                    // Only an echo of a failed send rewrites the entry, clearing its failure state
                    // and republishing.
                    if (matched.failureState != null) {
                        val index = entries.indexOfFirst { it.id == matched.id }
                        if (index >= 0) {
                            entries[index] = ConversationEntry.User(matched.copy(failureState = null))
                            publish()
                        }
                    }
                    return null
                }
                ConversationEntry.User(
                    UserEntry(
                        id = UUID.randomUUID().toString(),
                        paneId = paneId,
                        text = stripped,
                        createdAtMs = timestampMs
                    )
                )
            }
            "assistant" -> {
                if (!hasVisibleContent(text)) return null
                val entry = ConversationEntry.Frozen(
                    FrozenEntry(UUID.randomUUID().toString(), now(), 0.0, text)
                )
                // This assistant entry is stamped with now(), not the event time, so the 30 s
                // duplicate window is measured from when the event is received.
                if (hasRecentDuplicate(entry, 30_000L)) null else entry
            }
            else -> null
        }
    }

    fun hasRecentOptimisticMatch(text: String, within: Long, pivot: Long): Boolean =
        matchRecentOptimistic(text, within, pivot) != null

    /** Newest-first search for a user entry created within [within] ms of [pivot] whose trimmed
     *  text equals or contains [text] (or is contained by it). An empty text, as an image-only
     *  send leaves, matches nothing. */
    private fun matchRecentOptimistic(text: String, within: Long, pivot: Long): UserEntry? {
        val needle = text.trim()
        if (needle.isEmpty()) return null
        for (entry in entries.asReversed()) {
            val user = (entry as? ConversationEntry.User)?.entry ?: continue
            // The search assumes user entries sit in ascending createdAtMs order, so the first one
            // older than the window ends it.
            if (user.createdAtMs < pivot - within) break
            if (user.createdAtMs <= pivot + within) {
                val candidate = user.text.trim()
                if (candidate.isNotEmpty() && (candidate == needle || candidate.contains(needle) || needle.contains(candidate))) {
                    return user
                }
            }
        }
        return null
    }

    /** True if an entry of the same role within [within] ms already carries the same normalized
     *  text; user texts also match when one contains the other. */
    fun hasRecentDuplicate(candidate: ConversationEntry, within: Long): Boolean {
        val (role, text, atMs) = roleTextAt(candidate)
        val normalized = normalizeForDedup(text, role)
        // Text that normalizes to empty is never reported as a duplicate.
        if (normalized.isEmpty()) return false
        for (existing in entries) {
            val (existingRole, existingText, existingAtMs) = roleTextAt(existing)
            // The window includes both ends: an entry exactly within ms away still counts.
            if (existingRole != role || existingAtMs < atMs - within || existingAtMs > atMs + within) continue
            val existingNormalized = normalizeForDedup(existingText, existingRole)
            if (existingRole == "user") {
                if (existingNormalized == normalized ||
                    existingNormalized.contains(normalized) ||
                    normalized.contains(existingNormalized)
                ) return true
            } else if (existingNormalized == normalized) {
                return true
            }
        }
        return false
    }

    private fun roleTextAt(entry: ConversationEntry): Triple<String, String, Long> = when (entry) {
        is ConversationEntry.User -> Triple("user", entry.entry.text, entry.entry.createdAtMs)
        is ConversationEntry.Frozen -> Triple("assistant", entry.entry.rawSnapshot, entry.entry.sentAtMs)
    }

    private fun normalizeForDedup(raw: String, role: String): String {
        val trimmed = raw.trim()
        return if (role == "user") stripImagePathPrefix(trimmed) else ContentFilter.filter(trimmed).trim()
    }

    fun isInjectedUserEnvelope(text: String): Boolean {
        // Only space, newline, tab and carriage return are skipped before the tag check.
        val t = text.trimStart(' ', '\n', '\t', '\r')
        return t.startsWith("<task-notification>") || t.startsWith("<system-reminder>")
    }

    /** True for assistant events whose raw text survives [ContentFilter] with anything visible left. */
    private fun hasVisibleContent(raw: String): Boolean {
        val filtered = ContentFilter.filter(raw)
        return filtered.any { ch ->
            // Skip whitespace, ASCII control chars, DEL and BOM (U+FEFF).
            !ch.isWhitespace() && ch.code >= 0x20 && ch.code != 0x7F && ch.code != 0xFEFF
        }
    }

    // Non-text blocks are dropped, and text blocks are joined with newlines.
    private fun textFrom(content: MessageContent?): String = when (content) {
        null -> ""
        is MessageContent.Text -> content.text
        is MessageContent.Blocks -> content.blocks
            .mapNotNull { (it as? ContentBlock.Text)?.text }
            .joinToString("\n")
    }

    /** Strip leading `/tmp/claude-bridge-images/...` path lines from user text, allowing an
     *  optional short prefix (up to three non-space, non-slash chars) and multiple stacked lines. */
    fun stripImagePathPrefix(text: String): String =
        Regex("^(?:[^\\s/]{0,3})?(?:/tmp/claude-bridge-images/[^\\s]+\\s*\\n)+").replace(text, "").trim()

    /** ISO-8601 → epoch-ms, or null if unparseable; callers fall back to now(). */
    private fun parseEventTimestamp(raw: String): Long? = try {
        java.time.Instant.parse(raw).toEpochMilli()
    } catch (_: Throwable) { null }

    /** Extract AskUserQuestion data from assistant/user content blocks.
     *
     *  assistant + tool_use(name=AskUserQuestion) not yet dismissed or resolved → put into the
     *  map, publish to [_pendingAskUserQuestion] and record when it was first seen.
     *  user + tool_result(toolUseId) → remove that card via [removeAgentAskCard]. */
    internal fun processAskUserQuestionEvent(event: ConversationEvent) {
        val blocks = (event.message?.content as? MessageContent.Blocks)?.blocks ?: return
        when (event.type) {
            "assistant" -> {
                for (block in blocks) {
                    if (block is ContentBlock.ToolUse && block.name == "AskUserQuestion") {
                        if (block.id in dismissedAskUserQuestionIds) continue
                        // Already resolved ids must not bring their card back.
                        if (block.id in resolvedAskUserQuestionIds) continue
                        val question = com.selderel.termio.model.AskUserQuestion
                            .fromInput(block.id, block.input)
                        if (question != null) {
                            askUserQuestionMap[block.id] = question
                            // The newest card takes over the pending slot even if another card is
                            // still showing.
                            _pendingAskUserQuestion.value = question
                            // Record first-seen for the staleness sweep (native + agent-ask).
                            agentAskFirstSeenMs.getOrPut(block.id) { now() }
                        }
                    }
                }
            }
            "user" -> {
                for (block in blocks) {
                    if (block is ContentBlock.ToolResult) {
                        removeAgentAskCard(block.toolUseId)
                    }
                }
            }
        }
    }

    /** Tear down one agent-ask card: insert toolUseId into resolvedSet (blocks re-injection),
     *  drop it from map + first-seen tracking, and clear/advance _pendingAskUserQuestion if
     *  it was showing. */
    private fun removeAgentAskCard(toolUseId: String) {
        // The id is marked resolved first, so a later tool_use carrying it is ignored in
        // processAskUserQuestionEvent.
        resolvedAskUserQuestionIds.add(toolUseId)
        askUserQuestionMap.remove(toolUseId)
        agentAskFirstSeenMs.remove(toolUseId)
        // The pending card changes only when the removed card was the one showing.
        if (_pendingAskUserQuestion.value?.toolUseId == toolUseId) {
            // askUserQuestionMap keeps insertion order, so this shows the oldest remaining
            // card that is neither dismissed nor resolved (or nothing).
            _pendingAskUserQuestion.value = askUserQuestionMap.values.firstOrNull {
                it.toolUseId !in dismissedAskUserQuestionIds &&
                    it.toolUseId !in resolvedAskUserQuestionIds
            }
        }
    }

    /** Removes the agent-ask card of each given tool-use id. */
    internal fun clearResolvedAgentAsks(ids: List<String>) {
        for (id in ids) removeAgentAskCard(id)
    }

    /** Orphan sweep: [activeNative] is the set of live native AskUserQuestion tool_use ids;
     *  [active] the agent-ask relay ids (null = not reported → skip pruning for that kind).
     *  Any card not in the respective set AND older than 10s is removed. agent-ask cards are
     *  also removed once older than 11 minutes. */
    internal fun reconcileAgentAsks(active: List<String>?, activeNative: List<String>?) {
        val t = now()
        // The keys are copied because removeAgentAskCard removes from askUserQuestionMap during
        // the loop.
        for (id in askUserQuestionMap.keys.toList()) {
            // A card with no recorded first-seen time starts aging now, so it gets age 0 and is
            // never removed on the sweep that first notices it.
            val firstSeen = agentAskFirstSeenMs.getOrPut(id) { t }
            val age = t - firstSeen
            val isAgentAsk = id.startsWith("agent-ask:")
            // inSet is null when the matching id list was not reported; null never equals false,
            // so that kind of card is not pruned as an orphan.
            val inSet = if (isAgentAsk) active?.contains(id) else activeNative?.contains(id)
            // An orphan must be missing from a reported set and older than 10 s. For example, a
            // card first seen 12 000 ms ago and absent from a reported list is removed, but one
            // seen 8 000 ms ago is kept.
            val orphan = inSet == false && age > 10_000
            // Only ids prefixed "agent-ask:" expire by age: 660 000 ms is 11 minutes. Native cards
            // leave only as orphans or through a tool_result.
            val stale = isAgentAsk && age > 660_000
            if (orphan || stale) removeAgentAskCard(id)
        }
    }

    /**
     * Send the user's answer to the AskUserQuestion card. On success the question is dropped
     * from the pending state so the card unmounts, and its toolUseID is remembered as resolved.
     * On failure a retryable error message is published instead.
     *
     * @param toolUseId The AskUserQuestion tool_use_id the user is resolving.
     * @param optionIndex 0-based selected option index for single-select questions.
     * @param optionIndices Selected option indices for multi-select answers.
     */
    suspend fun answerAskUserQuestion(
        toolUseId: String,
        optionIndex: Int,
        optionIndices: List<Int>
    ) {
        // Reset before sending so an earlier failure message does not linger through a retry or
        // survive a successful send.
        _askSubmitError.value = null
        // Any exception from answerPopup becomes a failed Result, so a send error sets the retry
        // message instead of propagating.
        val result = runCatching { source.answerPopup(paneId, toolUseId, optionIndex, optionIndices) }
        if (result.isSuccess) {
            // Daemon accepted the response. Only now is it safe to suppress the toolUseID,
            // so the same question is not shown again.
            resolvedAskUserQuestionIds.add(toolUseId)
            askUserQuestionMap.remove(toolUseId)
            // Clear the card only if it still shows this question, because a different question
            // may have become pending while the answer was in flight.
            if (_pendingAskUserQuestion.value?.toolUseId == toolUseId) {
                _pendingAskUserQuestion.value = null
            }
        } else {
            _askSubmitError.value =
                "Couldn't send your answer — tap to retry"
        }
    }

    /**
     * Mark the AskUserQuestion as dismissed and clear the pending state.
     *
     * Called when the user closes the card without answering. No answer is sent to the daemon.
     *
     * The toolUseID is added to [dismissedAskUserQuestionIds] so the same card is not
     * resurfaced.
     */
    fun userDismissedAskUserQuestion() {
        _askSubmitError.value = null
        // With nothing pending, no ID is recorded and only the pending question and error are
        // cleared.
        val toolUseId = _pendingAskUserQuestion.value?.toolUseId
        if (toolUseId != null) {
            dismissedAskUserQuestionIds.add(toolUseId)
            askUserQuestionMap.remove(toolUseId)
        }
        _pendingAskUserQuestion.value = null
    }

    /**
     * Replace the entries list wholesale. Mock-mode only.
     *
     * @param seed Entries to publish, replacing anything loaded earlier.
     */
    fun seedEntriesForMock(seed: List<ConversationEntry>) {
        // Clear first so the seed replaces earlier entries, then publish once.
        entries.clear()
        entries.addAll(seed)
        publish()
    }

    /**
     * Pre-populate the pending AskUserQuestion. Mock and test use only.
     */
    fun seedAskUserQuestionForMock(q: AskUserQuestion) {
        askUserQuestionMap[q.toolUseId] = q
        _pendingAskUserQuestion.value = q
        // Keep the first timestamp, so seeding the same toolUseId again does not reset when it was
        // first seen.
        if (agentAskFirstSeenMs[q.toolUseId] == null) {
            agentAskFirstSeenMs[q.toolUseId] = now()
        }
    }

    /**
     * Test-only entrypoint to run the AskUserQuestion logic against a single
     * [ConversationEvent].
     */
    fun processAskUserQuestionEventForTest(event: ConversationEvent) {
        processAskUserQuestionEvent(event)
    }

    data class UiState(
        val pendingSend: Boolean = false,
        val lastSendError: String? = null,
        val fileDeliveryNotice: FileDeliveryNotice? = null,
        val sendFailureCount: Int = 0,
        val isDaemonOffline: Boolean = false,
        val isDaemonReconnecting: Boolean = false,
        val offlineReason: String? = null,
        val offlineSinceMs: Long? = null,
    )

    /** Delivery state for local file-send confirmations. */
    enum class FileDeliveryState {
        CONFIRMED,
        CONFIRMATION_PENDING,
    }

    data class FileDeliveryNotice(
        val filename: String,
        val path: String?,
        val state: FileDeliveryState = FileDeliveryState.CONFIRMED,
    )

  companion object {
    // Max age of an agent-ask kept for the local-answer hold.
    const val AGENT_ASK_MAX_AGE_MS = 11 * 60 * 1000L
    const val AGENT_ASK_RECONCILE_GRACE_MS = 10_000L
        /**
         * This is a 60 second window.
         */
        private const val USER_ECHO_DEDUP_WINDOW_MS = 60_000L
  }
}
