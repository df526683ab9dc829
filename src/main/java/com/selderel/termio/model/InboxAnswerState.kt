/*
 * Enumerates the answer states a card can report, each carrying the exact string used to match
 * parsed JSON.
 */
package com.selderel.termio.model

/// 卡片结果梯：出站卡片的结果状态，wire 为线上原值。
enum class InboxAnswerState(val wire: String) {
    PENDING("pending"),
    WORKING("working"),
    ANSWERED("answered"),
    WAITING_ON_YOU("waiting-on-you"),
    NO_ANSWER("no-answer"),
    NOT_DELIVERED("not-delivered"),
    SEEN("seen"),
    DECLINED("declined"),
    FAILED("failed");
}
