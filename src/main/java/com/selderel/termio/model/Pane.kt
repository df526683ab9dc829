package com.selderel.termio.model

/**
 * Resolve the agent whose badge the Sessions tab should render for this pane.
 *
 * A non-blank [daemonAgentKind] that [RoutingAgentKind.from] recognises wins;
 * otherwise the [heuristic] result (see [heuristicAgentBadgeKind]) is returned.
 */
fun resolveDisplayAgentKind(
    daemonAgentKind: String?,
    heuristic: RoutingAgentKind?,
): RoutingAgentKind? {
    // A blank or unrecognised daemon value falls through to the heuristic. Trimming and
    // lowercasing first means " Codex " is looked up as "codex".
    daemonAgentKind?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }?.let {
        RoutingAgentKind.from(it)?.let { detected -> return detected }
    }
    return heuristic
}

/**
 * Detect the running agent from a pane's command, pane title and window name.
 * Returns `null` for plain shells and anything not recognised. Gemini panes
 * share the AGY badge.
 */
fun heuristicAgentBadgeKind(cmd: String, paneTitle: String, windowName: String): RoutingAgentKind? {
    val c = cmd.lowercase()
    val t = paneTitle.lowercase()
    val w = windowName.lowercase()
    // base is the last path segment, so "/usr/local/bin/codex" gives "codex".
    val base = c.substringAfterLast('/')
    // The first matching branch wins, so order decides ties. A window named "agy-claude" gets AGY,
    // and a title holding both "cursor agent" and "claude" gets CURSOR.
    return when {
        base == "agy" || c.endsWith("/agy") ||
            w.contains("agy") || t.startsWith("agy ") || base == "antigravity" -> RoutingAgentKind.AGY
        base == "gemini" || c.endsWith("/gemini") || w.contains("gemini") ||
            GEMINI_TITLE_PATTERN.containsMatchIn(t) -> RoutingAgentKind.AGY
        w.contains("codex") || base == "codex" || c.endsWith("/codex") -> RoutingAgentKind.CODEX
        base == "codebuddy" || c.endsWith("/codebuddy") || w.contains("codebuddy") ||
            t.startsWith("codebuddy") || t.contains("codebuddy") -> RoutingAgentKind.CODEBUDDY
        base == "opencode" || c.endsWith("/opencode") || w.contains("opencode") ||
            t.startsWith("opencode") || t.contains("opencode") -> RoutingAgentKind.OPENCODE
        base == "cursor" || base == "cursor-agent" || c.endsWith("/cursor") ||
            c.endsWith("/cursor-agent") || w.contains("cursor") || t.startsWith("cursor") ||
            t.contains("cursor agent") -> RoutingAgentKind.CURSOR
        // Any base that begins with "claude" matches, not only an exact "claude".
        base == "claude" || c.endsWith("/claude") || base.startsWith("claude") ||
            t.contains("claude") -> RoutingAgentKind.CLAUDE
        else -> null
    }
}

/**
 * This runs on the lowercased title. It needs ✦ or ◇ at the very start, then whitespace, then
 * "working" or "ready".
 */
private val GEMINI_TITLE_PATTERN = Regex("^[✦◇]\\s+(working|ready)")

/**
 * Bare shell / agent titles that carry no useful label. A pane title equal to
 * one of these is skipped in favour of the other label sources.
 */
private val SHELL_CMD_TITLES =
    setOf(
        "bash", "zsh", "fish", "sh", "csh", "tcsh", "dash",
        "Claude Code", "claude",
    )

/**
 * Auto-generated tmux name of the shape `<prefix>_<N>_<M>_…`. A pane title
 * matching it is skipped in favour of the other label sources.
 */
private val RAW_AUTO_TITLE = Regex("^\\S+_\\d+_\\d+_")

/**
 * Detects plumbing text (dispatch / contract markers such as `tmux-target`,
 * `crew-dispatch`, `[TERMIO-MACHINERY]`, `[CREW CONTRACT]`) that must not be
 * shown as a pane label. Complements [RAW_AUTO_TITLE].
 */
private val PLUMBING_TITLE_PATTERN =
    Regex(
        "tmux[- ]target|crew-dispatch|crew-worktree\\.sh|" +
            "BOARD-SUPPLEMENT|COMPLETION CONTRACT|" +
            "\\[TERMIO-MACHINERY\\]|\\[CREW CONTRACT\\]|termio crew worker contract|" +
            "cursor agent force",
        RegexOption.IGNORE_CASE,
    )

/**
 * Lose leading whitespace + underscores from the chosen label.
 */
private val LEADING_UNDERSCORE_WS = Regex("^[_\\s]+")

/**
 * Human-friendly label for the pane.
 *
 * The pane title is used unless it is empty, blank, a bare shell / agent name,
 * a raw tmux auto-name or plumbing text; then the first non-empty of topic
 * preview, window name and cwd basename is used. If nothing is left, the label
 * is `session:WIN.PANE`. Labels longer than [cap] are cut to `cap - 1`
 * characters plus an ellipsis.
 */
fun PaneEntry.cleanLabel(cap: Int = 40): String {
    // For example, "main_0_1_x" matches, but "main_0_x" does not.
    val rawAutoTitle = RAW_AUTO_TITLE.containsMatchIn(paneTitle)
    // The set lookup is exact and case-sensitive on the raw title, so "Claude Code" is skipped but
    // "CLAUDE CODE" is kept.
    val unusableTitle =
        paneTitle.isEmpty() || paneTitle in SHELL_CMD_TITLES || paneTitle.isBlank() ||
            PLUMBING_TITLE_PATTERN.containsMatchIn(paneTitle)
    val raw =
        if (rawAutoTitle || unusableTitle) {
            // If all three sources are empty, raw is "" and the label becomes session:WIN.PANE.
            listOf(topicPreview, windowName, cwdBasename).firstOrNull { it.isNotEmpty() } ?: ""
        } else {
            paneTitle
        }
    // Leading underscores and whitespace are stripped first, then trim removes any trailing
    // whitespace.
    val trimmed = raw.replace(LEADING_UNDERSCORE_WS, "").trim()
    val out =
        if (trimmed.isEmpty()) {
            "$sessionName:$windowIndex.$paneIndex"
        } else if (trimmed.length > cap) {
            // With cap = 40 the result is 39 characters plus "…", exactly 40. cap must be at least
            // 1, since take rejects a negative count.
            trimmed.take(cap - 1) + "…"
        } else {
            trimmed
        }
    return out
}
