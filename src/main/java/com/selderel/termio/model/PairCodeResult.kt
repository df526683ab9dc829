package com.selderel.termio.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 服务端返回的短码。 */
@Serializable
data class PairCodeResult(
    @SerialName("short_code") val shortCode: String,
    @SerialName("expires_at") val expiresAt: String,
)
