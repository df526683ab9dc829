package com.selderel.termio.ui.inbox

import com.selderel.termio.store.NotificationsStore

/** Loads notifications from the notification store. */
suspend fun loadNotifications(notificationsStore: NotificationsStore) {
    // Suspends until the store's load returns. Run it from a coroutine.
    notificationsStore.load()
}
