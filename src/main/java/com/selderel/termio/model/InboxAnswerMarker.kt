/*
 * Decides, for a message bubble, which answer state badge to draw, its colour tone, and which card
 * a tap on it may jump to; every function reads only its arguments.
 */
package com.selderel.termio.model

/// 卡片结果梯的渲染纯函数。
///
/// 仅出站且未失败的消息出标记；pending 不出标记；入站不出。
object InboxAnswerMarker {
    /// 该气泡该画什么结果标记；pending、非出站、失败态一律 null（不画）。
    fun markerFor(msg: InboxMessage): InboxAnswerState? {
        if (msg.direction != InboxDirection.OUT || msg.isFailed) return null
        if (msg.id < 0) return null // 负数 id 不出标记
        val ans = msg.answer ?: return null
        if (ans.state == InboxAnswerState.PENDING) return null
        return ans.state
    }

    /// 状态本身的严重级别：not-delivered/failed 为警示色，
    /// waiting-on-you/no-answer 为提醒色，其余中性。
    fun tone(state: InboxAnswerState): InboxMarkerTone =
        when (state) {
            InboxAnswerState.NOT_DELIVERED, InboxAnswerState.FAILED -> InboxMarkerTone.ERROR
            InboxAnswerState.WAITING_ON_YOU, InboxAnswerState.NO_ANSWER -> InboxMarkerTone.ATTENTION
            else -> InboxMarkerTone.MUTED
        }

    /// 该角标能否跳转：报告返回其 re，出站返回最后一个 cardId；
    /// 指向了当前消息列表里不存在的卡 → null。
    fun jumpTarget(msg: InboxMessage, messages: List<InboxMessage>): Double? {
        val known = messages.map { it.id }.toSet()
        // Reports are checked first, so a report's jump target comes from its re field whatever
        // its direction.
        if (msg.kind == InboxMessageKind.REPORT) {
            val re = msg.payload?.re
            return if (re != null && re in known) re else null
        }
        if (msg.direction == InboxDirection.OUT) {
            val answer = msg.answer ?: return null
            // Takes the last card id present in the list, e.g. cardIds [3.0, 9.0] with only 3.0
            // known gives 3.0.
            return answer.cardIds.lastOrNull { it in known }
        }
        return null
    }

    /// 等待数，缺失时为 0，且不小于 0。
    fun waitingCount(thread: InboxThread): Int = (thread.waitingCount ?: 0).coerceAtLeast(0)
}
