/*
 * Maps raw values into coarse telemetry labels: crew sizes into three ranges and notification tap
 * types into a fixed set of kinds.
 */
package com.selderel.termio.telemetry

object AnalyticsTaxonomyBuckets {
    fun crewCountBucket(size: Int): String = when {
        // Zero or negative sizes also fall into 1-3.
        size < 4 -> "1-3"
        size in 4..6 -> "4-6"
        else -> "7+"
    }

    /** Normalize notification tap [type] for telemetry. */
    fun notificationKind(type: String?, hasPaneId: Boolean): String = when (type) {
        "inbox" -> "inbox"
        "task_done" -> "task_done"
        else -> if (hasPaneId) "approval" else "unknown"
    }
}
