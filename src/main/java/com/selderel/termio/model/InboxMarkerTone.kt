/*
 * Tone choices for inbox markers, declared without any serialization names.
 */
package com.selderel.termio.model

enum class InboxMarkerTone {
    MUTED,
    ATTENTION,
    ERROR,
}
