package com.selderel.termio.ui.inbox

import com.selderel.termio.store.NotificationsStore

/** Builds the notification store's last-opened-file marker callback for screens. */
fun lastOpenedFileMarker(notificationsStore: NotificationsStore): (String) -> Unit = notificationsStore::markLastOpenedFile
