package com.selderel.termio.store

import com.selderel.termio.model.AskUserQuestion
import com.selderel.termio.model.ConversationEntry
import com.selderel.termio.model.ConversationEvent
import kotlinx.coroutines.flow.MutableStateFlow

class ConversationStore(
    private val paneId: String,
    private val source: ConversationSource,
    private val now: () -> Long = { System.currentTimeMillis() },
) : AccountScopedStore {
    private val entries = mutableListOf<ConversationEntry>()
    private val _pendingAskUserQuestion = MutableStateFlow<AskUserQuestion?>(null)
    private val _askSubmitError = MutableStateFlow<String?>(null)
    private val askUserQuestionMap = linkedMapOf<String, AskUserQuestion>()
    // Closed without an answer; kept apart from answered IDs.
    private val dismissedAskUserQuestionIds = hashSetOf<String>()
    private val resolvedAskUserQuestionIds = hashSetOf<String>()
    // Keyed by toolUseId, in milliseconds from now().
    private val agentAskFirstSeenMs = hashMapOf<String, Long>()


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

    enum class FileDeliveryState {
        CONFIRMED,
        CONFIRMATION_PENDING,
    }

    data class FileDeliveryNotice(
        val filename: String,
        val path: String?,
        val state: FileDeliveryState = FileDeliveryState.CONFIRMED,
    )

    companion object
}
