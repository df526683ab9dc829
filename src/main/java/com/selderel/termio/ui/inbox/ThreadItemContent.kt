package com.selderel.termio.ui.inbox

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selderel.termio.model.InboxThread
import com.selderel.termio.store.InboxStore
import com.selderel.termio.ui.designsystem.TermioListDivider

// One entry of the messages list: the thread row followed by an indented divider.
internal fun ThreadItemContent(
    items: kotlin.collections.List<kotlin.Any?>,
    livePaneIds: kotlin.collections.Set<String>,
    daemonLive: kotlin.Boolean,
    onOpenThread: (agentSlug: String) -> kotlin.Unit,
    onDeleteThread: (agentSlug: String) -> kotlin.Unit,
): @Composable LazyItemScope.(index: kotlin.Int) -> kotlin.Unit = { index ->
    val namedThread = items[index] as InboxThread
    val ended = InboxStore.resolvedEnded(namedThread, livePaneIds, daemonLive)

    ThreadRow(
        namedThread,
        ended,
        remember(onOpenThread, namedThread) { OpenThreadAction(onOpenThread, namedThread) },
        remember(onDeleteThread, namedThread) { DeleteThreadAction(onDeleteThread, namedThread) },
    )
    TermioListDivider(Modifier.padding(start = 68.dp))
}
