/*
 * Holds a fixed slash-command menu for each agent CLI and filters it as the user types. `commands`
 * maps each `CrewAgentKind` to one prebuilt list. `commandsForAgent` first turns a raw agent
 * string into a kind. `matching` then narrows that list with a case-insensitive prefix test. The
 * lists are built once when the object initialises, and every call returns the same list
 * instances. In each SEND_TEXT entry, `id`, `filterText` and `sendText` hold the same string, so
 * the text the user filters on is the text that gets sent.
 */
package com.selderel.termio.generated

import com.selderel.termio.model.CrewAgentKind

/**
 * Fixed Slash-command catalog per agent CLI.
 */
object AgentCommandCatalog {

    // ── Per-CLI Slash command catalog ───────────────────────────────────────
    // Entries tagged STOP_AGENT sit first and interrupt the turn; SEND_TEXT
    // entries send their text; SEND_KEY entries send their key names.

    private val CLAUDE = listOf(
        AgentSlashCommand(id = "/stop", description = "Interrupt the agent", filterText = "/stop", action = AgentSlashAction.STOP_AGENT),
        AgentSlashCommand(id = "/clear", description = "Clear conversation", filterText = "/clear", action = AgentSlashAction.SEND_TEXT, sendText = "/clear"),
        AgentSlashCommand(id = "/compact", description = "Compact context", filterText = "/compact", action = AgentSlashAction.SEND_TEXT, sendText = "/compact"),
        AgentSlashCommand(id = "/plan", description = "Enter plan mode", filterText = "/plan", action = AgentSlashAction.SEND_TEXT, sendText = "/plan"),
        // Shift+Tab cycles permission / plan mode.
        AgentSlashCommand(id = "/mode", description = "Cycle permission / plan mode (Shift+Tab)", filterText = "/mode", action = AgentSlashAction.SEND_KEY, sendKeys = listOf("B-Tab")),
        AgentSlashCommand(id = "/model default", description = "Use default model", filterText = "/model default", action = AgentSlashAction.SEND_TEXT, sendText = "/model default"),
        AgentSlashCommand(id = "/model sonnet", description = "Switch to Sonnet", filterText = "/model sonnet", action = AgentSlashAction.SEND_TEXT, sendText = "/model sonnet"),
        AgentSlashCommand(id = "/model opus", description = "Switch to Opus", filterText = "/model opus", action = AgentSlashAction.SEND_TEXT, sendText = "/model opus"),
        AgentSlashCommand(id = "/help", description = "Show help", filterText = "/help", action = AgentSlashAction.SEND_TEXT, sendText = "/help"),
    )

    /**
     * Codex has no SEND_KEY entry. Typing "/m" here matches only its five "/model" entries, while
     * for Claude or Cursor the same prefix also matches "/mode".
     */
    private val CODEX = listOf(
        AgentSlashCommand(id = "/stop", description = "Interrupt the agent", filterText = "/stop", action = AgentSlashAction.STOP_AGENT),
        AgentSlashCommand(id = "/compact", description = "Compact context", filterText = "/compact", action = AgentSlashAction.SEND_TEXT, sendText = "/compact"),
        AgentSlashCommand(id = "/fast", description = "Toggle fast mode", filterText = "/fast", action = AgentSlashAction.SEND_TEXT, sendText = "/fast"),
        AgentSlashCommand(id = "/status", description = "Show session status", filterText = "/status", action = AgentSlashAction.SEND_TEXT, sendText = "/status"),
        AgentSlashCommand(id = "/model default", description = "Use default model", filterText = "/model default", action = AgentSlashAction.SEND_TEXT, sendText = "/model default"),
        AgentSlashCommand(id = "/model gpt-5.5", description = "Switch to GPT-5.5", filterText = "/model gpt-5.5", action = AgentSlashAction.SEND_TEXT, sendText = "/model gpt-5.5"),
        AgentSlashCommand(id = "/model gpt-5-codex", description = "Switch to GPT-5 Codex", filterText = "/model gpt-5-codex", action = AgentSlashAction.SEND_TEXT, sendText = "/model gpt-5-codex"),
        AgentSlashCommand(id = "/model o3", description = "Switch to o3", filterText = "/model o3", action = AgentSlashAction.SEND_TEXT, sendText = "/model o3"),
        AgentSlashCommand(id = "/model o4-mini", description = "Switch to o4-mini", filterText = "/model o4-mini", action = AgentSlashAction.SEND_TEXT, sendText = "/model o4-mini"),
        AgentSlashCommand(id = "/help", description = "Show help", filterText = "/help", action = AgentSlashAction.SEND_TEXT, sendText = "/help"),
    )

    /**
     * Prefix matching ignores word boundaries. "/mo" matches "/mode" plus all four "/model"
     * entries here, and "/model " (with a trailing space) drops "/mode" and leaves only the model
     * entries.
     */
    private val CURSOR = listOf(
        AgentSlashCommand(id = "/stop", description = "Interrupt the agent", filterText = "/stop", action = AgentSlashAction.STOP_AGENT),
        AgentSlashCommand(id = "/plan", description = "Enter plan mode", filterText = "/plan", action = AgentSlashAction.SEND_TEXT, sendText = "/plan"),
        AgentSlashCommand(id = "/ask", description = "Enter ask mode", filterText = "/ask", action = AgentSlashAction.SEND_TEXT, sendText = "/ask"),
        // Shift+Tab cycles Cursor's mode indicator (Agent → Plan → Ask).
        AgentSlashCommand(id = "/mode", description = "Cycle Agent → Plan → Ask (Shift+Tab)", filterText = "/mode", action = AgentSlashAction.SEND_KEY, sendKeys = listOf("B-Tab")),
        AgentSlashCommand(id = "/model auto", description = "Use Auto model", filterText = "/model auto", action = AgentSlashAction.SEND_TEXT, sendText = "/model auto"),
        AgentSlashCommand(id = "/model composer-2.5", description = "Switch to Composer", filterText = "/model composer-2.5", action = AgentSlashAction.SEND_TEXT, sendText = "/model composer-2.5"),
        AgentSlashCommand(id = "/model gpt-5.5-high", description = "Switch to GPT-5.5", filterText = "/model gpt-5.5-high", action = AgentSlashAction.SEND_TEXT, sendText = "/model gpt-5.5-high"),
        AgentSlashCommand(id = "/model claude-opus-4-8-high", description = "Switch to Opus 4.8", filterText = "/model claude-opus-4-8-high", action = AgentSlashAction.SEND_TEXT, sendText = "/model claude-opus-4-8-high"),
        AgentSlashCommand(id = "/help", description = "Show help", filterText = "/help", action = AgentSlashAction.SEND_TEXT, sendText = "/help"),
    )

    /**
     * Agy offers clearing and help but no model or mode switching.
     */
    private val AGY = listOf(
        AgentSlashCommand(id = "/stop", description = "Interrupt the agent", filterText = "/stop", action = AgentSlashAction.STOP_AGENT),
        AgentSlashCommand(id = "/clear", description = "Clear conversation", filterText = "/clear", action = AgentSlashAction.SEND_TEXT, sendText = "/clear"),
        AgentSlashCommand(id = "/help", description = "Show help", filterText = "/help", action = AgentSlashAction.SEND_TEXT, sendText = "/help"),
    )

    /**
     * Holds the same entries as UNKNOWN but is a separate list, so either can change without
     * affecting the other.
     */
    private val CODEBUDDY = listOf(
        AgentSlashCommand(id = "/stop", description = "Interrupt the agent", filterText = "/stop", action = AgentSlashAction.STOP_AGENT),
        AgentSlashCommand(id = "/help", description = "Show help", filterText = "/help", action = AgentSlashAction.SEND_TEXT, sendText = "/help"),
    )

    /**
     * Holds only the stop entry. "/" returns just that entry, and any other prefix such as "/h"
     * returns an empty list.
     */
    private val OPENCODE = listOf(
        AgentSlashCommand(id = "/stop", description = "Interrupt the agent", filterText = "/stop", action = AgentSlashAction.STOP_AGENT),
    )

    /**
     * Also returned for QWEN, so an edit here changes both agents' menus.
     */
    private val GEMINI = listOf(
        AgentSlashCommand(id = "/stop", description = "Interrupt the agent", filterText = "/stop", action = AgentSlashAction.STOP_AGENT),
        AgentSlashCommand(id = "/clear", description = "Clear conversation", filterText = "/clear", action = AgentSlashAction.SEND_TEXT, sendText = "/clear"),
        AgentSlashCommand(id = "/model default", description = "Use default model", filterText = "/model default", action = AgentSlashAction.SEND_TEXT, sendText = "/model default"),
        AgentSlashCommand(id = "/model gemini-2.5-pro", description = "Switch to Gemini 2.5 Pro", filterText = "/model gemini-2.5-pro", action = AgentSlashAction.SEND_TEXT, sendText = "/model gemini-2.5-pro"),
        AgentSlashCommand(id = "/model gemini-2.5-flash", description = "Switch to Gemini 2.5 Flash", filterText = "/model gemini-2.5-flash", action = AgentSlashAction.SEND_TEXT, sendText = "/model gemini-2.5-flash"),
        AgentSlashCommand(id = "/help", description = "Show help", filterText = "/help", action = AgentSlashAction.SEND_TEXT, sendText = "/help"),
    )

    /**
     * Reached only through `CrewAgentKind.UNKNOWN`. Nothing else falls through to it, because
     * `commands` has no else branch.
     */
    private val UNKNOWN = listOf(
        AgentSlashCommand(id = "/stop", description = "Interrupt the agent", filterText = "/stop", action = AgentSlashAction.STOP_AGENT),
        AgentSlashCommand(id = "/help", description = "Show help", filterText = "/help", action = AgentSlashAction.SEND_TEXT, sendText = "/help"),
    )

    /** The fixed Slash-command menu for an agent. An unrecognised agent gets
     *  the minimal UNKNOWN set. */
    fun commands(kind: CrewAgentKind): List<AgentSlashCommand> = when (kind) {
        // The `when` is used as an expression over an enum with no else, so adding a
        // `CrewAgentKind` value stops compilation until it is mapped here.
        CrewAgentKind.CLAUDE -> CLAUDE
        CrewAgentKind.CODEX -> CODEX
        CrewAgentKind.CURSOR -> CURSOR
        CrewAgentKind.AGY -> AGY
        CrewAgentKind.CODEBUDDY -> CODEBUDDY
        CrewAgentKind.OPENCODE -> OPENCODE
        CrewAgentKind.GEMINI -> GEMINI
        // Qwen shares Gemini's menu.
        CrewAgentKind.QWEN -> GEMINI
        CrewAgentKind.UNKNOWN -> UNKNOWN
    }

    /**
     * How unrecognised or oddly cased agent names become a kind is decided by
     * `CrewAgentKind.from`, not here.
     */
    fun commandsForAgent(agentRaw: String): List<AgentSlashCommand> =
        commands(CrewAgentKind.from(agentRaw))

    /** Filter the command menu by the typed `/`-prefixed filter text. Returns an
     *  empty list when the text doesn't start with `/`. */
    fun matching(text: String, kind: CrewAgentKind): List<AgentSlashCommand> {
        // An empty string or plain text such as "clear" returns an empty list, so the menu stays
        // hidden until a slash is typed.
        if (!text.startsWith("/")) return emptyList()
        // Kotlin's `lowercase()` is locale-invariant, and both sides are lowercased, so "/CL"
        // matches "/clear" under any device locale.
        val filter = text.lowercase()
        val all = commands(kind)
        // Every `filterText` in the catalog starts with "/", so filtering would also return
        // everything. This shortcut only skips that pass and returns the shared list itself.
        if (filter == "/") return all
        // `filter` keeps list order, so /stop stays first whenever it matches. For example,
        // "/model g" on Codex yields "/model gpt-5.5" and then "/model gpt-5-codex".
        return all.filter { it.filterText.lowercase().startsWith(filter) }
    }
}
