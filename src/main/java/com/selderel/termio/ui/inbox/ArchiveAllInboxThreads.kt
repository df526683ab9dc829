package com.selderel.termio.ui.inbox

import com.selderel.termio.store.InboxStore

/** Archives all inbox threads through the inbox store. */
suspend fun archiveAllInboxThreads(inboxStore: InboxStore) {
    // The scope string "all" is unchecked here and goes straight to archiveThreads.
    inboxStore.archiveThreads("all")
}
