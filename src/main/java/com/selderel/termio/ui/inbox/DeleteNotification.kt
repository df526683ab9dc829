package com.selderel.termio.ui.inbox

import com.selderel.termio.store.NotificationsStore

/** Deletes one notification through the notification store. */
suspend fun deleteNotification(
    notificationsStore: NotificationsStore,
    id: String,
) {
    // The id is passed on unchanged. Call this from a coroutine, since it suspends.
    notificationsStore.delete(id)
}
