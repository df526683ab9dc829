/*
 * Wraps a NotificationsStore as a function that marks the notification with the given id as last
 * opened.
 */
package com.selderel.termio.ui.inbox

import com.selderel.termio.store.NotificationsStore

private class MarkLastOpenedNotificationFunction(
    private val receiver: NotificationsStore,
) : (String) -> Unit {
    override fun invoke(notificationId: String) {
        receiver.markLastOpenedNotification(notificationId)
    }
}
