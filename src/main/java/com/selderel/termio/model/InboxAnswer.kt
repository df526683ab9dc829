/*
 * Reads an optional JSON `answer` element into a state and a list of numeric card ids, returning
 * null whenever no known state can be read.
 */
package com.selderel.termio.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/// 卡片结果梯：解析可选的 `answer` 字段。缺失/未知值=没有梯。
data class InboxAnswer(
    val state: InboxAnswerState,
    val cardIds: List<Double>,
) {
    companion object {
        /// 解析可选的 `answer` 字段对象。非对象一律 null。
        /// state 缺失、非字符串或未知值时返回 null；cardIds 缺失时为空列表。
        fun parse(raw: JsonElement?): InboxAnswer? {
            val obj = raw as? JsonObject ?: return null
            val stateRaw = (obj["state"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
            // Exact, case-sensitive match on each entry's wire string, so "Pending" yields null.
            val state = InboxAnswerState.entries.find { it.wire == stateRaw } ?: return null
            val ids = (obj["cardIds"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull }
                ?: emptyList()
            return InboxAnswer(state, ids)
        }
    }
}
