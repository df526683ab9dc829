package com.selderel.termio.ui.settings

import com.selderel.termio.store.MessageCache

/** Clears all cached messages. */
suspend fun clearMessageCache(messageCache: MessageCache) {
    // Suspends until clearAll returns, so call it from a coroutine.
    messageCache.clearAll()
}
