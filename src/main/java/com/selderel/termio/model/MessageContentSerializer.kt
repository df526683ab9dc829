/*
 * Decodes message content from JSON by passing the raw JSON element to messageContentFrom.
 * Encoding always throws, so this type can be read but never written.
 */
package com.selderel.termio.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder

object MessageContentSerializer : KSerializer<MessageContent> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("MessageContent")

    override fun serialize(encoder: Encoder, value: MessageContent) {
        throw UnsupportedOperationException("MessageContent is decode-only")
    }

    /**
     * The cast needs a JSON decoder; any other format fails with a ClassCastException.
     */
    override fun deserialize(decoder: Decoder): MessageContent =
        messageContentFrom((decoder as JsonDecoder).decodeJsonElement())
}
