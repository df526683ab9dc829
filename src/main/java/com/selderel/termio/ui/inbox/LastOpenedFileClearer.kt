package com.selderel.termio.ui.inbox

import com.selderel.termio.store.NotificationsStore

/** Builds the notification store's last-opened-file clear callback for screens. */
fun lastOpenedFileClearer(notificationsStore: NotificationsStore): () -> Unit = notificationsStore::clearLastOpenedFile
