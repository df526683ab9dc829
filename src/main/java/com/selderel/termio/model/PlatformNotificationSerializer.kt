/*
 * Decodes a PlatformNotification from JSON by hand and cannot encode one. Decoding works only
 * through a JsonDecoder on a JSON object. Missing or null top-level fields fall back to defaults:
 * strings become empty, createdAtMs becomes 0 and read becomes false. The nested payload object
 * supplies a file payload, paneId, paneLabel and, for trial notifications, an action.
 */
package com.selderel.termio.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

object PlatformNotificationSerializer : KSerializer<PlatformNotification> {
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("PlatformNotification")

    override fun serialize(encoder: Encoder, value: PlatformNotification) {
        throw UnsupportedOperationException("PlatformNotification is decode-only")
    }

    override fun deserialize(decoder: Decoder): PlatformNotification {
        // The cast fails for any decoder that is not a JsonDecoder, and jsonObject throws if the
        // top-level element is not an object.
        val json = (decoder as JsonDecoder).decodeJsonElement().jsonObject
        val payload = json["payload"]?.let { raw ->
            val obj = raw as? JsonObject ?: return@let null
            val token = obj["token"]?.jsonPrimitive?.contentOrNull
            val filename = obj["filename"]?.jsonPrimitive?.contentOrNull
            val size = obj["size"]?.jsonPrimitive?.longOrNull
            val mimeType = obj["mimeType"]?.jsonPrimitive?.contentOrNull
            // The file payload is built only when all four fields parse; for example, if mimeType
            // is missing, payload is null while paneId can still be read.
            if (token != null && filename != null && size != null && mimeType != null) {
                FileNotificationPayload(token, filename, size.toInt(), mimeType)
            } else null
        }
        return PlatformNotification(
            id = json["id"]?.jsonPrimitive?.contentOrNull ?: "",
            title = json["title"]?.jsonPrimitive?.contentOrNull ?: "",
            body = json["body"]?.jsonPrimitive?.contentOrNull ?: "",
            kind = json["kind"]?.jsonPrimitive?.contentOrNull ?: "",
            createdAtMs = json["createdAtMs"]?.jsonPrimitive?.longOrNull ?: 0L,
            read = json["read"]?.jsonPrimitive?.booleanOrNull ?: false,
            payload = payload,
            paneId = (json["payload"] as? JsonObject)?.get("paneId")?.jsonPrimitive?.contentOrNull,
            paneLabel = (json["payload"] as? JsonObject)?.get("paneLabel")?.jsonPrimitive?.contentOrNull,
            trialAction = if (json["kind"]?.jsonPrimitive?.contentOrNull == "trial")
                (json["payload"] as? JsonObject)?.get("action")?.jsonPrimitive?.contentOrNull
            else null,
        )
    }
}
