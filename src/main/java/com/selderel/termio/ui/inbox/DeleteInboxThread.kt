package com.selderel.termio.ui.inbox

import com.selderel.termio.store.InboxStore

/** Deletes one inbox thread through the inbox store. */
suspend fun deleteInboxThread(
    inboxStore: InboxStore,
    slug: String,
) {
    // The slug is passed on unchanged, with no empty or blank check here.
    inboxStore.deleteThread(slug)
}
