/*
 * Suspending entry point that only delegates to hydratePendingAgentAsks on the store.
 */
package com.selderel.termio.store

internal suspend fun ConversationStore.startHydratePendingAgentAsks() {
    hydratePendingAgentAsks()
}
