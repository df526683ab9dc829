package com.selderel.termio.model

/**
 * 会话事件中的 message 字段：role + content。
 */
data class ConversationEventMessage(
    val role: String?,
    val content: MessageContent?,
)
