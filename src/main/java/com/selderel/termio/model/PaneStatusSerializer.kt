package com.selderel.termio.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonObject

/**
 * Custom serializer because the wire carries a tagged JSON object
 * (`{"state":"thinking","elapsedSec":12}`) but the Kotlin side uses a
 * sealed interface. We delegate to a [JsonDecoder] so we can walk the tagged
 * object by hand.
 */
internal object PaneStatusSerializer : KSerializer<PaneStatus> {
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("PaneStatus")

    override fun deserialize(decoder: Decoder): PaneStatus {
        // Only the Json format is supported. Any other decoder fails this cast with
        // ClassCastException.
        val jsonDecoder = decoder as JsonDecoder
        // The element must be a JSON object. jsonObject throws on an array or primitive.
        return paneStatusFrom(jsonDecoder.decodeJsonElement().jsonObject)
    }

    override fun serialize(
        encoder: Encoder,
        value: PaneStatus,
    ) {
        // Encoding is never supported, so any attempt to serialize a PaneStatus throws.
        throw UnsupportedOperationException("PaneStatus is decode-only")
    }
}
