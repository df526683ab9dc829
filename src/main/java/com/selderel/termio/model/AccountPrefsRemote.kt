/*
 * Nullable fields with null defaults let kotlinx.serialization decode partial payloads;
 * per-platform settings nest as PlatformSlices, holding one Slice each for iOS and Android.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

/**
 * 服务端持久化的全局偏好。
 */
@Serializable
data class AccountPrefsRemote(
    val agentRoot: String? = null,
    val projectOrder: List<String>? = null,
    val platforms: PlatformSlices? = null,
) {
    @Serializable
    data class PlatformSlices(
        val ios: Slice? = null,
        val android: Slice? = null,
    )

    /**
     * A null terminalFontSize means no size is stored for that platform.
     */
    @Serializable
    data class Slice(
        val terminalFontSize: Float? = null,
    )
}
