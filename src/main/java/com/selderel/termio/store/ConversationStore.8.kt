package com.selderel.termio.store

import com.selderel.termio.model.AskUserQuestion
import com.selderel.termio.model.ContentBlock
import com.selderel.termio.model.ConversationEntry
import com.selderel.termio.model.ConversationEvent
import com.selderel.termio.model.FrozenEntry
import com.selderel.termio.model.MessageContent
import com.selderel.termio.model.UserEntry
import com.selderel.termio.util.ContentFilter
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

// This file shows part of the ConversationStore class. This part turns conversation events into
// entries, matches and de-duplicates user and assistant messages, and tracks the ask-user-question
// cards that agents raise and resolve.
// Members used here, declared in other parts of the class:
//   private fun publish()
class ConversationStore(
    private val paneId: String,
    private var scope: CoroutineScope?,
    private val outbox: Outbox?,
    private val now: () -> Long = { System.currentTimeMillis() }
) : AccountScopedStore {

    private val entries = arrayListOf<ConversationEntry>()

    // AskUserQuestion support
    private val _pendingAskUserQuestion = MutableStateFlow<AskUserQuestion?>(null)
    // Insertion order decides which card shows next after the current one is removed.
    private val askUserQuestionMap = LinkedHashMap<String, AskUserQuestion>()
    private val dismissedAskUserQuestionIds = HashSet<String>()
    private val resolvedAskUserQuestionIds = HashSet<String>()
    // First-seen (now() ms) per agent-ask card — drives the staleness/reconcile sweep.
    private val agentAskFirstSeenMs = HashMap<String, Long>()
    private val retryJobs = HashMap<String, Job>()

    companion object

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
     *  text equals or contains [text] (or is contained by it). */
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
                if (candidate == needle || candidate.contains(needle) || needle.contains(candidate)) {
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

}
