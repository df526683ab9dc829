/*
 * Turns a daemon pane-status JSON object into a PaneStatus value, with helpers for the awaiting
 * payload and for string arrays. paneStatusFrom dispatches on the "state" field and calls
 * parseOptions and parseSelectionStyle only for "awaiting". Absent or unrecognised values fall
 * back to an empty list, null or zero.
 */
@file:JvmName("PaneStatusKt")

package com.selderel.termio.model

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Any decoding failure caught by runCatching yields an empty list, so one malformed option drops
 * the whole list.
 */
private fun parseOptions(obj: JsonObject): List<AwaitingOption> {
    val raw = obj["options"] ?: return emptyList()
    return runCatching {
        val opts =
            termioJson.decodeFromJsonElement(
                ListSerializer(AwaitingOption.serializer()),
                raw,
            )
        opts
    }.getOrDefault(emptyList())
}

/**
 * An absent key or an unlisted spelling gives null.
 */
private fun parseSelectionStyle(obj: JsonObject): SelectionStyle? =
    when (obj["selectionStyle"]?.jsonPrimitive?.contentOrNull) {
        "numbered" -> SelectionStyle.NUMBERED
        "menu-arrow" -> SelectionStyle.MENU_ARROW
        "yes-no" -> SelectionStyle.YES_NO
        "free-text-prompt" -> SelectionStyle.FREE_TEXT_PROMPT
        "free-text-options" -> SelectionStyle.FREE_TEXT_OPTIONS
        "crew-signal" -> SelectionStyle.CREW_SIGNAL
        else -> null
    }

/**
 * A thinking object without an integer elapsedSec, such as {"state":"thinking"}, becomes
 * Thinking(0).
 */
fun paneStatusFrom(obj: JsonObject): PaneStatus {
    val stateLit = obj["state"]?.jsonPrimitive?.contentOrNull
    return when (stateLit) {
        "thinking" ->
            PaneStatus.Thinking(
                elapsedSec = obj["elapsedSec"]?.jsonPrimitive?.intOrNull ?: 0,
            )
        "awaiting" ->
            PaneStatus.Awaiting(
                options = parseOptions(obj),
                question = obj["question"]?.jsonPrimitive?.contentOrNull,
                selectionStyle = parseSelectionStyle(obj),
            )
        else -> PaneStatus.Idle
    }
}

/**
 * Parse a JsonArray of primitives into a List<String>.
 * Non-primitive and null elements are silently skipped.
 */
internal fun parseStringList(
    obj: JsonObject,
    key: String,
): List<String>? {
    // An absent or non-array key gives null, while an array with no usable strings gives an empty
    // list, so callers can tell the two apart.
    val arr = obj[key] as? JsonArray ?: return null
    val buf = ArrayList<String>()
    for (element in arr) {
        val s = (element as? JsonPrimitive)?.contentOrNull ?: continue
        buf.add(s)
    }
    return buf
}
