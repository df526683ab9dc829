/*
 * Serializable approval target, encoded as the strings "mac" or "device".
 */
package com.selderel.termio.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ApprovalTarget {
    @SerialName("mac") MAC,
    @SerialName("device") DEVICE,
}
