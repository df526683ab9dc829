/*
 * Serializable message payload in which every field is nullable and defaults to null when missing
 * from the input.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

/**
 * 消息的 payload 结构
 * 段落：summary + sections + footnote + re
 */
@Serializable
data class InboxPayload(
    val summary: String? = null,
    val sections: List<PayloadSection>? = null,
    val footnote: String? = null,
    val re: Double? = null
) {
    /**
     * Heading and content are independently optional, so a section may have either one, both or
     * neither.
     */
    @Serializable
    data class PayloadSection(
        val heading: String? = null,
        val content: String? = null
    )
}
