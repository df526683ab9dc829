/*
 * Kinds that PaneSection infers from its panes, with TERMINAL as the fallback.
 */
package com.selderel.termio.util

enum class PaneSectionKind {
    AGENT_TEAM,
    AGENT_GROUP,
    TERMINAL,
}
