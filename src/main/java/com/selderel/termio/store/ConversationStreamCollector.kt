/*
 * Routes each conversation stream event into the store. History rebuilds stream asks and replays
 * its events through ask processing. Live events update entries and asks. Raw snapshots are
 * buffered only while a turn is pending.
 */
package com.selderel.termio.store

import com.selderel.termio.model.ConversationStreamEvent
import kotlinx.coroutines.flow.FlowCollector

internal class ConversationStreamCollector(private val conversationStore: ConversationStore) : FlowCollector<ConversationStreamEvent> {
    override suspend fun emit(event: ConversationStreamEvent) {
        when (event) {
            is ConversationStreamEvent.History -> {
                // Drops every ask whose key lacks the agent-ask: prefix, so stream asks come back
                // from the replayed history while agent asks survive.
                conversationStore.askUserQuestionMap.keys.removeAll { !it.startsWith("agent-ask:") }
                conversationStore._pendingAskUserQuestion.value = conversationStore.askUserQuestionMap.values.firstOrNull { ask ->
                    ask.toolUseId !in conversationStore.dismissedAskUserQuestionIds &&
                    ask.toolUseId !in conversationStore.resolvedAskUserQuestionIds
                }
                for (ev in event.events) {
                    conversationStore.processAskUserQuestionEvent(ev)
                }
            }
            is ConversationStreamEvent.LiveEvent -> {
                conversationStore.entryFrom(event.event)?.let { entry ->
                    conversationStore.appendOrUpdate(entry)
                }
                conversationStore.processAskUserQuestionEvent(event.event)
                // An assistant event ends the pending turn, so raw snapshots are ignored until
                // pendingTurnSince is set again.
                if (event.event.type == "assistant") {
                    conversationStore.pendingTurnSince = null
                    conversationStore.rawBuffer = ""
                }
            }
            is ConversationStreamEvent.RawSnapshot -> {
                if (conversationStore.pendingTurnSince != null) {
                    conversationStore.rawBuffer = event.content
                }
            }
        }
    }
}
