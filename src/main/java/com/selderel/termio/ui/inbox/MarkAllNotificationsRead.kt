package com.selderel.termio.ui.inbox

import com.selderel.termio.store.NotificationsStore

/** Marks all notifications read through the notification store. */
suspend fun markAllNotificationsRead(notificationsStore: NotificationsStore) {
    // Suspends until markAllRead returns, so callers must run inside a coroutine.
    notificationsStore.markAllRead()
}
