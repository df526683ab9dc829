package com.selderel.termio.store

import android.util.Log
import com.selderel.termio.model.AskUserQuestion
import com.selderel.termio.model.ConversationEntry
import com.selderel.termio.model.PaneStatus
import com.selderel.termio.model.UserEntry
import com.selderel.termio.model.UserEntryFailureState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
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
      if (isActive(seedStatus)) {
        // An active seed marks a turn as pending from this moment and empties the raw buffer.
        pendingTurnSince = now()
        rawBuffer = ""
      }
    }
    scope.launch {
      // The watermark is loaded first so that the cache filter below uses the stored value and not
      // the initial 0.
      clearedWatermarkMs = cache.clearedWatermarkMs()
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
      freshFetchJob = scope.launch { fetchFresh() }
      scope.launch { hydratePendingAgentAsks() }
    }
    // Live streams start right away and do not wait for the cache and outbox restore above.
    startLiveStreams(scope)
  }

  suspend fun hydratePendingAgentAsks() {
    Log.d("ConversationStore", "pending asks: GET /api/agent-asks/pending pane=$paneId")
    for (question in source.pendingAgentAsks(paneId)) {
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

  companion object {
    // Max age of an agent-ask kept for the local-answer hold.
    const val AGENT_ASK_MAX_AGE_MS = 11 * 60 * 1000L
    const val AGENT_ASK_RECONCILE_GRACE_MS = 10_000L
  }
}
