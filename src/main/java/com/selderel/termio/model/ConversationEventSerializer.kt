/*
 * Decodes a ConversationEvent by reading the whole JSON object and handing it to
 * conversationEventFrom, so the union-typed content is handled there. Encoding always throws.
 */
package com.selderel.termio.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonObject

/**
 * ConversationEvent 自定义 serializer——`content` 是 string | array 的 union，
 * 所以这里逐字段从 JsonObject 手动解析。只支持解码。
 */
object ConversationEventSerializer : KSerializer<ConversationEvent> {
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("ConversationEvent")  // placeholder; never used for output (decode-only)

    override fun serialize(encoder: Encoder, value: ConversationEvent) {
        throw UnsupportedOperationException("ConversationEvent is decode-only")
    }

    override fun deserialize(decoder: Decoder): ConversationEvent {
        // The cast works only when decoding with the Json format. A top-level value that is not an
        // object makes jsonObject throw.
        val obj = (decoder as JsonDecoder).decodeJsonElement().jsonObject

        return conversationEventFrom(obj)
    }
}
