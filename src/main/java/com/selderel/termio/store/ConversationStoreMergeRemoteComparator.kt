/*
 * Orders remote messages by ascending creation time, so a stable sort keeps messages with equal
 * times in input order.
 */
package com.selderel.termio.store

import com.selderel.termio.model.RemoteMessage
import kotlin.comparisons.compareValues

internal class ConversationStoreMergeRemoteComparator : Comparator<RemoteMessage> {
    override fun compare(a: RemoteMessage, b: RemoteMessage): Int =
        compareValues(a.createdAtMs ?: 0L, b.createdAtMs ?: 0L)  // missing timestamps sort as 0
}
