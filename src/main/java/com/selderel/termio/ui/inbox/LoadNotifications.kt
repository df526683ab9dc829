package com.selderel.termio.ui.inbox

import com.selderel.termio.store.NotificationsStore

private suspend fun loadNotifications(notificationsStore: NotificationsStore) {
    // Suspends until the store's load call returns; any failure propagates to the caller.
    notificationsStore.load()
}
