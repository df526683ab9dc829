package com.selderel.termio.model

/**
 * Agent kinds available as auto-routing candidates, each with its key and
 * display label, in declaration order.
 */
enum class RoutingAgentKind(
    val kind: String,
    val label: String,
) {
    /**
     * Keep each key unique, since from returns the first match.
     */
    CLAUDE("claude", "Claude"),
    CURSOR("cursor", "Cursor"),
    CODEX("codex", "Codex"),
    AGY("agy", "agy"),
    CODEBUDDY("codebuddy", "CodeBuddy"),
    OPENCODE("opencode", "OpenCode"),
    ;

    companion object {
        val ordered: List<RoutingAgentKind> = entries.toList()

        /**
         * Match is exact and case-sensitive; an unknown key yields null.
         */
        fun from(kind: String): RoutingAgentKind? = entries.firstOrNull { it.kind == kind }
    }
}
