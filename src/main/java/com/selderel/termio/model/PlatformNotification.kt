package com.selderel.termio.model

import kotlinx.serialization.Serializable

/**
 * A notification sourced from the platform, serialized through
 * [PlatformNotificationSerializer].
 */
@Serializable(with = PlatformNotificationSerializer::class)
data class PlatformNotification(
    val id: String,
    val title: String,
    val body: String,
    val kind: String,
    val createdAtMs: Long,
    val read: Boolean = false,
    val payload: FileNotificationPayload? = null,
    val paneId: String? = null,
    val paneLabel: String? = null,
    val trialAction: String? = null,
)
