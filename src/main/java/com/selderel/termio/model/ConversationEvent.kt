/*
 * Builds a ConversationEvent from an already parsed JSON object by reading each field by hand,
 * using fallbacks instead of failing on missing fields. conversationEventFrom reads the type, the
 * timestamp and an optional message. The message content goes through messageContentFrom, which
 * accepts either a string or an array. Each object in such an array goes through contentBlockFrom.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

@Serializable(with = ConversationEventSerializer::class)
data class ConversationEvent(
    val type: String,
    val message: ConversationEventMessage?,
    val timestamp: String?,
)

fun contentBlockFrom(obj: JsonObject): ContentBlock {
    /**
     * A missing or null "type" becomes "unknown", so the block ends up as
     * ContentBlock.Unknown("unknown").
     */
    val type = obj["type"]?.jsonPrimitive?.contentOrNull ?: "unknown"
    /**
     * For tool_result, content is kept only when it is a JSON primitive, so an array of nested
     * blocks gives null content.
     */
    return when (type) {
        "text" -> ContentBlock.Text(obj["text"]?.jsonPrimitive?.contentOrNull ?: "")
        "tool_use" -> ContentBlock.ToolUse(
            id = obj["id"]?.jsonPrimitive?.contentOrNull ?: "",
            name = obj["name"]?.jsonPrimitive?.contentOrNull ?: "",
            input = obj["input"] as? JsonObject ?: JsonObject(emptyMap()),
        )
        "tool_result" -> ContentBlock.ToolResult(
            toolUseId = obj["tool_use_id"]?.jsonPrimitive?.contentOrNull ?: "",
            // content may be an array (nested blocks) or a string; we store as raw text if possible
            content = obj["content"]?.let { it as? JsonPrimitive }?.contentOrNull,
        )
        "image" -> {
            // If "source" is absent or not an object, mediaType becomes "" and data becomes null.
            val source = obj["source"] as? JsonObject
            ContentBlock.Image(
                mediaType = source?.get("media_type")?.jsonPrimitive?.contentOrNull ?: "",
                data = source?.get("data")?.jsonPrimitive?.contentOrNull,
            )
        }
        else -> ContentBlock.Unknown(type)
    }
}

/**
 * Array entries that are not objects are dropped. For example, ["hi", {"type":"text","text":"a"}]
 * gives Blocks with one Text("a"). A JSON null is a primitive and so gives Text("").
 */
fun messageContentFrom(element: JsonElement): MessageContent = when (element) {
    is JsonPrimitive -> MessageContent.Text(element.contentOrNull ?: "")
    is JsonArray -> MessageContent.Blocks(element.mapNotNull { (it as? JsonObject)?.let { o -> contentBlockFrom(o) } })
    else -> MessageContent.Blocks(emptyList())
}

fun conversationEventFrom(obj: JsonObject): ConversationEvent {
    // A "message" that is absent or not an object leaves message null.
    val message = (obj["message"] as? JsonObject)?.let { msgObj ->
        val role = msgObj["role"]?.jsonPrimitive?.contentOrNull
        // An absent content stays null, which is kept distinct from an empty Blocks list.
        val contentEl = msgObj["content"]
        ConversationEventMessage(
            role = role,
            content = contentEl?.let { messageContentFrom(it) },
        )
    }
    return ConversationEvent(
        type = obj["type"]?.jsonPrimitive?.contentOrNull ?: "unknown",
        message = message,
        timestamp = obj["timestamp"]?.jsonPrimitive?.contentOrNull,
    )
}
