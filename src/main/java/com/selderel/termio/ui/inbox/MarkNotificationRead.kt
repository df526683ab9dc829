package com.selderel.termio.ui.inbox

import com.selderel.termio.store.NotificationsStore

/** Marks one notification read through the notification store. */
suspend fun markNotificationRead(
    notificationsStore: NotificationsStore,
    id: String,
) {
    // The id is passed on unchanged, with no empty or blank check here.
    notificationsStore.markRead(id)
}
