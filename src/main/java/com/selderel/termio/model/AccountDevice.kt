/*
 * Serializable record describing one device on an account, where only the device identifier must
 * be present.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

/**
 * A missing deviceId makes kotlinx decoding fail, while any other absent key decodes to null.
 */
@Serializable
data class AccountDevice(
    val deviceId: String,
    val fingerprint: String? = null,
    val kind: String? = null,
    val sourceDaemonId: Int? = null,
    val approvalScope: String? = null,
    val platform: String? = null,
    val deviceName: String? = null,
    val appVersion: String? = null,
    val appBuild: String? = null,
    val status: String? = null,
    val createdAt: String? = null,
    val lastSeenAt: String? = null
)
