/*
 * Draws the centred row that pages in older messages of a thread. The shared loadingEarlier state
 * does two jobs: it blocks repeat taps, and it decides what is drawn. While it is true a spinner
 * replaces the clickable label, and the label returns only after the launched load clears it.
 */
package com.selderel.termio.ui.inbox

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.model.InboxThread
import com.selderel.termio.store.InboxStore
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 「加载更早」触发项。点击后：
 * 打开 loadingEarlier 守卫 → `store.loadEarlier(slug)` → 关守卫。加载中显示小菊花。
 */
@Composable
internal fun LazyItemScope.LoadEarlierItem(
    thread: InboxThread,
    scope: CoroutineScope,
    store: InboxStore,
    loadingEarlier: MutableState<Boolean>,
) {
    Box(
        Modifier.fillMaxWidth().padding(TermioSpacing.sm),
        contentAlignment = Alignment.Center,
    ) {
        // Reading the state here makes the item recompose whenever the guard flips, swapping
        // spinner and label.
        if (loadingEarlier.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = TermioTokens.fgMuted,
                strokeWidth = 2.dp,
            )
        } else {
            val label = stringResource(R.string.history_load_earlier)
            // The click lambda is rebuilt only when scope, store or thread change; loadingEarlier
            // is not a key, so the state object captured first stays in use.
            val onLoadEarlier = remember<() -> Unit>(scope, store, thread) {
                {
                    // Set before launching so the spinner appears at once and the label is gone
                    // while the load runs.
                    loadingEarlier.value = true
                    scope.launch {
                        store.loadEarlier(thread.agentSlug)
                        // Cleared only once loadEarlier has returned, which brings the label back.
                        loadingEarlier.value = false
                    }
                }
            }
            Text(
                text = label,
                modifier = Modifier.clickable(onClick = onLoadEarlier),
                style = TermioType.caption.copy(color = TermioTokens.fgMuted),
            )
        }
    }
}
