/*
 * Stream messages for a pane: a History batch of events with an optional request id, a single
 * LiveEvent, or a RawSnapshot of plain text with an optional ts.
 */
package com.selderel.termio.model

/**
 * 服务端推送的会话流消息。
 */
sealed interface ConversationStreamEvent {
    data class History(
        val reqId: String?,
        val paneId: String,
        val events: List<ConversationEvent>,
    ) : ConversationStreamEvent

    data class LiveEvent(
        val paneId: String,
        val event: ConversationEvent,
    ) : ConversationStreamEvent

    data class RawSnapshot(
        val paneId: String,
        val content: String,
        val ts: Long?,
    ) : ConversationStreamEvent
}
