/*
 * Decodes a notifications list, decoding each item with PlatformNotificationSerializer and
 * defaulting to an empty list when the field is absent.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
data class NotificationsResponse(
    val notifications: List<@Serializable(with = PlatformNotificationSerializer::class) PlatformNotification> = emptyList(),
)
