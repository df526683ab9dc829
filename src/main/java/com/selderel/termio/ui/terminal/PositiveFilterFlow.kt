/*
 * A flow over source that routes each value through PositiveFilterCollector, so collectors see
 * only positive counts.
 */
package com.selderel.termio.ui.terminal

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PositiveFilterFlow(private val source: Flow<Int>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(PositiveFilterCollector(collector))
    }
}
