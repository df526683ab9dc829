package com.selderel.termio.store

import com.selderel.termio.model.ConversationEntry

/**
 * Creation time for user entries, send time for frozen ones; new subtypes need a branch here.
 */
val ConversationEntry.persistedTimestampMs: Long
    get() = when (this) {
        is ConversationEntry.User -> entry.createdAtMs
        is ConversationEntry.Frozen -> entry.sentAtMs
    }
