/*
 * Serializable kind of an inbox entry, encoded as "message" or "report".
 */
package com.selderel.termio.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class InboxMessageKind {
    @SerialName("message") MESSAGE,
    @SerialName("report") REPORT,
}
