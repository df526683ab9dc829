/*
 * Models one inbox message decoded from JSON, plus client-only flags that serialization skips;
 * companion factories build a locally sent message and later mark it failed.
 */
package com.selderel.termio.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Transient fields are left out of encoding and take their defaults on decode, so a decoded
 * message is never marked failed.
 */
@Serializable
data class InboxMessage(
    val id: Double,
    val title: String? = null,
    val body: String,
    val kind: InboxMessageKind = InboxMessageKind.MESSAGE,
    val payload: InboxPayload? = null,
    val createdAtMs: Double = 0.0,
    val direction: InboxDirection = InboxDirection.IN,
    val agentSlug: String? = null,
    val agentDisplay: String? = null,
    val agentColor: String? = null,
    val imagePaths: List<String>? = null,
    val attachments: List<InboxAttachment>? = null,
    @SerialName("answer") val answerRaw: JsonElement? = null,

    // Client-only, not serialized
    @kotlinx.serialization.Transient val localImageData: List<ByteArray>? = null,
    @kotlinx.serialization.Transient val isFailed: Boolean = false,
    @kotlinx.serialization.Transient val isNoReplyTarget: Boolean = false,
) {
    /**
     * Parses the raw "answer" JSON again on every read; nothing is cached.
     */
    val answer: InboxAnswer? get() = InboxAnswer.parse(answerRaw)

    companion object {
        // createdAtMs negates id and divides by 100, e.g. id -500.0 gives 5.0; an empty image list
        // is stored as null.
        fun makeOptimistic(id: Double, body: String, images: List<ByteArray> = emptyList()): InboxMessage =
            InboxMessage(
                id = id,
                body = body,
                kind = InboxMessageKind.MESSAGE,
                createdAtMs = -id / 100,
                direction = InboxDirection.OUT,
                localImageData = images.takeIf { it.isNotEmpty() },
            )

        fun makeFailed(msg: InboxMessage): InboxMessage = msg.copy(isFailed = true, isNoReplyTarget = false)

        // Both factories set isFailed; only this one sets isNoReplyTarget, while makeFailed clears
        // it.
        fun makeNoReplyTarget(msg: InboxMessage): InboxMessage = msg.copy(isFailed = true, isNoReplyTarget = true)
    }
}
