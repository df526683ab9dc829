/*
 * Serializable message direction, encoded as "in" or "out" rather than the constant names.
 */
package com.selderel.termio.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class InboxDirection {
    @SerialName("in") IN,
    @SerialName("out") OUT,
}
