package com.selderel.termio.store

import com.selderel.termio.model.ConversationEntry
import com.selderel.termio.model.FrozenEntry
import com.selderel.termio.model.RemoteMessage
import com.selderel.termio.model.UserEntry
import com.selderel.termio.model.UserEntryFailureState
import com.selderel.termio.network.SendDeliveryState
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ConversationStore(
    private val paneId: String,
    internal val source: ConversationSource,
    private val cache: MessageCache,
    private val outbox: Outbox?,
    private val messageHistoryLimit: Int,
    private val now: () -> Long = { System.currentTimeMillis() },
) : AccountScopedStore {
    // While null, the clearing timers are not started, so a flashed error or file notice stays
    // until replaced.
    private var scope: CoroutineScope? = null

    // Ordered oldest first; the history cap removes from index 0.
    private val entries = ArrayList<ConversationEntry>()

    internal val _ui = MutableStateFlow(UiState())

    companion object {}

    /** Delivery state for local file-send confirmations. */
    enum class FileDeliveryState {
        CONFIRMED,
        CONFIRMATION_PENDING,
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
                                content = text,
                                imagePaths = msg.imagePaths,
                                promptId = null,
                                createdAtMs = tsMs,
                            ),
                    )
            "assistant" ->
                ConversationEntry.Frozen(
                    entry =
                        FrozenEntry(
                            id = id,
                            createdAtMs = tsMs,
                            durationSec = 0.0,
                            renderedContent = text,
                        )
                )
            else -> null
        }
    }

}
