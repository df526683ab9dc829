/*
 * Suspending entry point that only delegates to fetchFreshSinceCache on the store.
 */
package com.selderel.termio.store

internal suspend fun ConversationStore.startFetchFreshSinceCache() {
    fetchFreshSinceCache()
}
