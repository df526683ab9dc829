/*
 * Wraps user and frozen entries behind one sealed type whose id forwards to the wrapped entry's
 * id, so a single list can hold and upsert both kinds.
 */
package com.selderel.termio.model

/**
 * One row of a pane's conversation transcript: a user message or a frozen agent reply. Entries
 * are upserted by [id].
 */
sealed interface ConversationEntry {
    val id: String

    data class User(val entry: UserEntry) : ConversationEntry {
        override val id: String get() = entry.id
    }

    data class Frozen(val entry: FrozenEntry) : ConversationEntry {
        override val id: String get() = entry.id
    }
}
