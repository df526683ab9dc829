/*
 * Maps free-form agent strings to a fixed kind and gives each kind a label for display.
 */
package com.selderel.termio.model

enum class CrewAgentKind {
    CLAUDE, CODEX, CURSOR, AGY, CODEBUDDY, OPENCODE, GEMINI, QWEN, UNKNOWN;

    val displayLabel: String
        get() = when (this) {
            AGY -> "agy"
            CODEBUDDY -> "CodeBuddy"
            OPENCODE -> "OpenCode"
            QWEN -> "Qwen"
            else -> name.lowercase().replaceFirstChar { it.uppercase() }
        }

    companion object {
        fun from(agentRaw: String): CrewAgentKind {
            val lower = agentRaw.lowercase()
            // Matching is a case-insensitive substring test, and the first match wins, so
            // "cursor-claude" maps to CURSOR.
            return when {
                lower.contains("codex") -> CODEX
                lower.contains("cursor") -> CURSOR
                lower.contains("codebuddy") -> CODEBUDDY
                lower.contains("opencode") -> OPENCODE
                lower.contains("agy") -> AGY
                lower.contains("qwen") -> QWEN
                lower.contains("gemini") -> GEMINI
                lower.contains("claude") -> CLAUDE
                else -> UNKNOWN
            }
        }
    }
}
