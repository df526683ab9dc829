/*
 * Wraps a collector and forwards only counts above zero, dropping zero and negatives.
 */
package com.selderel.termio.ui.terminal

import kotlinx.coroutines.flow.FlowCollector

internal class PositiveFilterCollector(private val collector: FlowCollector<Int>) : FlowCollector<Int> {
    override suspend fun emit(itemCount: Int) {
        if (itemCount > 0) collector.emit(itemCount)
    }
}
