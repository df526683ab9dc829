/*
 * Turns the container's conversation-store lookup into a plain three-argument function value, so
 * callers can get a ConversationStore without holding the container.
 */
package com.selderel.termio.ui

import com.selderel.termio.di.AppContainer
import com.selderel.termio.store.ConversationStore

internal class ConversationStoreRef(
    private val container: AppContainer,
) : (String, Int?, () -> Int?) -> ConversationStore {
    override fun invoke(key: String, value: Int?, provider: () -> Int?): ConversationStore =
        container.conversationStoreFor(key, value, provider)
}
