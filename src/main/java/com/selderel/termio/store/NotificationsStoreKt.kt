@file:JvmName("NotificationsStoreKt")

package com.selderel.termio.store

import com.selderel.termio.model.PlatformNotification

/**
 * Classify a notification into its click-routing bucket.
 *
 * `paneId` is checked FIRST: a notification with a non-empty paneId routes to that pane
 * regardless of its kind. Otherwise routing is by `kind`: "welcome" goes to the terminal,
 * the subscription kinds go to the subscription screen, anything else to the detail screen.
 */
fun PlatformNotification.route(): NotificationRoute = when {
    // An empty paneId is treated like null and falls through to routing by kind. isNullOrEmpty
    // also lets paneId be used as non-null here.
    !paneId.isNullOrEmpty() -> NotificationRoute.Pane(paneId)
    else -> when (kind) {
        "welcome" -> NotificationRoute.Terminal
        "sub_expired", "sub_autorenew_off", "sub_activated" -> NotificationRoute.Subscription
        else -> NotificationRoute.Detail
    }
}
