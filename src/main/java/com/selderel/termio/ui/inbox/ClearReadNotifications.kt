package com.selderel.termio.ui.inbox

import com.selderel.termio.store.NotificationsStore

/** Clears read notifications through the notification store. */
suspend fun clearReadNotifications(notificationsStore: NotificationsStore) {
    // The store reads the scope string "read". Any other literal still compiles.
    notificationsStore.clear("read")
}
