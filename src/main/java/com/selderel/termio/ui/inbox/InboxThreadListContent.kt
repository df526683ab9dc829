/*
 * Wraps the inbox thread list's inputs in an object that can be passed wherever a LazyListScope
 * builder lambda is expected; invoking it forwards every captured value, plus the receiving scope,
 * to inboxThreadScreenContent.
 */
package com.selderel.termio.ui.inbox

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.selderel.termio.model.InboxMessage
import com.selderel.termio.model.InboxThread
import com.selderel.termio.store.InboxStore
import kotlinx.coroutines.CoroutineScope

internal class InboxThreadListContent(
    private val hasMore: Boolean,
    private val messages: List<InboxMessage>,
    private val scope: CoroutineScope,
    private val store: InboxStore,
    private val thread: InboxThread,
    private val loadingEarlier: MutableState<Boolean>,
    private val listState: LazyListState,
) : Function1<LazyListScope, Unit> {
    override fun invoke(it: LazyListScope) {
        // The arguments are positional, so their order must follow inboxThreadScreenContent's
        // parameter list.
        inboxThreadScreenContent(hasMore, messages, scope, store, thread, loadingEarlier, listState, it)
    }
}
