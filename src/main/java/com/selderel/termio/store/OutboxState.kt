/*
 * String values stored in the outbox row state column.
 */
package com.selderel.termio.store

/** Outbox row states. */
object OutboxState {
    const val PENDING = "pending"
    const val FAILED = "failed"
    const val INFLIGHT = "inflight"
    const val UNKNOWN = "unknown"
}
