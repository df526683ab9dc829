/*
 * Turns a JSON object into a PaneStatusUpdate by reading each key by hand, passing the status to
 * paneStatusFrom and the ask-id lists to parseStringList; encoding always throws.
 */
package com.selderel.termio.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Decode-only serializer; the status is resolved through paneStatusFrom. */
object PaneStatusUpdateSerializer : KSerializer<PaneStatusUpdate> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("PaneStatusUpdate")

    override fun deserialize(decoder: Decoder): PaneStatusUpdate {
        // Works only under kotlinx Json: any other decoder fails the cast, and a non-object
        // element makes jsonObject throw.
        val json = (decoder as JsonDecoder).decodeJsonElement().jsonObject
        // Missing type or paneId become empty strings; other missing keys become null, and a
        // non-integer daemonId also yields null.
        return PaneStatusUpdate(
            type = json["type"]?.jsonPrimitive?.contentOrNull ?: "",
            paneId = json["paneId"]?.jsonPrimitive?.contentOrNull ?: "",
            status = paneStatusFrom(json),
            resolvedId = json["resolvedId"]?.jsonPrimitive?.contentOrNull,
            resolvedAgentAskIds = parseStringList(json, "resolvedAgentAskIds"),
            activeAgentAskIds = parseStringList(json, "activeAgentAskIds"),
            activeNativeAskIds = parseStringList(json, "activeNativeAskIds"),
            daemonId = json["daemonId"]?.jsonPrimitive?.intOrNull,
        )
    }

    override fun serialize(encoder: Encoder, value: PaneStatusUpdate) {
        // Encoding is unsupported, so this type cannot be written back out through this
        // serializer.
        throw UnsupportedOperationException("PaneStatusUpdate is decode-only")
    }
}
