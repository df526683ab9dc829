package com.selderel.termio.ui.inbox

import com.selderel.termio.store.NotificationsStore

/** Clears all notifications through the notification store. */
suspend fun clearAllNotifications(notificationsStore: NotificationsStore) {
    // The scope string "all" must match what the store's clear expects.
    notificationsStore.clear("all")
}
