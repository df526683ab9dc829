/*
 * Decodes server stream messages into ConversationStreamEvent variants, choosing the variant by
 * the string in `type`. Decoding is one-way: serialize always throws. Event payloads, whether a
 * history list or a single live event, are each passed to conversationEventFrom.
 */
package com.selderel.termio.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Server emits one of three JSON shapes; we discriminate by the `type`
 * field. A live conversation-event carries its payload nested under `event`.
 */
object ConversationStreamEventSerializer : KSerializer<ConversationStreamEvent> {

    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("ConversationStreamEvent")

    override fun serialize(encoder: Encoder, value: ConversationStreamEvent) {
        throw UnsupportedOperationException("ConversationStreamEvent is decode-only")
    }

    override fun deserialize(decoder: Decoder): ConversationStreamEvent {
        // The cast works only with a Json format decoder, and jsonObject throws if the top-level
        // element is not an object.
        val json = (decoder as JsonDecoder).decodeJsonElement().jsonObject
        // A missing or null paneId becomes an empty string, so every variant gets a non-null
        // paneId.
        val paneId = json["paneId"]?.jsonPrimitive?.contentOrNull.orEmpty()
        val type = json["type"]?.jsonPrimitive?.contentOrNull

        // History accepts a missing events array as an empty list, but LiveEvent requires an
        // `event` object and throws without one. An absent type reaches the else branch and is
        // reported as "null".
        return when (type) {
            "conversation-history" -> ConversationStreamEvent.History(
                reqId = json["reqId"]?.jsonPrimitive?.contentOrNull,
                paneId = paneId,
                events = (json["events"] as? JsonArray)
                    ?.map { conversationEventFrom(it.jsonObject) }
                    .orEmpty(),
            )
            "conversation-event" -> ConversationStreamEvent.LiveEvent(
                paneId = paneId,
                event = (json["event"] as? JsonObject)?.let(::conversationEventFrom)
                    ?: throw IllegalArgumentException("conversation-event missing event"),
            )
            "raw-snapshot" -> ConversationStreamEvent.RawSnapshot(
                paneId = paneId,
                content = json["content"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                ts = json["ts"]?.jsonPrimitive?.longOrNull,
            )
            else -> throw IllegalArgumentException(
                "Unknown conversation stream event type: $type",
            )
        }
    }
}
