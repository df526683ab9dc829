/*
 * Maps each task state to the string used for it in serialized data.
 */
package com.selderel.termio.model

enum class TaskStatus(val wire: String) {
    NEW("new"),
    IN_PROGRESS("in_progress"),
    WORKER_DONE("worker_done"),
    VERIFIED("verified"),
    NEEDS_FIX("needs_fix"),
    ORPHANED("orphaned");

    companion object {
        /**
         * A null or unmatched string falls back to NEW, so decoding never throws.
         */
        fun fromWire(value: String?): TaskStatus =
            entries.firstOrNull { it.wire == value } ?: NEW
    }
}
