package com.selderel.termio.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Account preferences payload; [platform] is always written, even when it holds its default.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class AccountPrefsPush(
    @EncodeDefault val platform: String = "android",
    val agentRoot: String? = null,
    val projectOrder: List<String>? = null,
    val terminalFontSize: Float? = null,
)
