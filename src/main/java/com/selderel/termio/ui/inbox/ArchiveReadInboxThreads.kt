package com.selderel.termio.ui.inbox

import com.selderel.termio.store.InboxStore

/** Archives read inbox threads through the inbox store. */
suspend fun archiveReadInboxThreads(inboxStore: InboxStore) {
    // The scope string "read" is read only by the store's archiveThreads.
    inboxStore.archiveThreads("read")
}
