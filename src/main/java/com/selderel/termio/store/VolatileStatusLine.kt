package com.selderel.termio.store

/**
 * Heuristic detector for terminal lines that represent **transient**
 * "in-progress" state: spinner frames, "thinking…" labels, elapsed-time
 * footers and Claude Code's interrupt hint. Such lines are rewritten in
 * place many times a second, so they should be kept out of the durable
 * line history.
 *
 * ## Driving parser
 *
 * Detection only runs when `enabled` is `true`, which defaults to
 * [StatusFooterConfig.enabled]. When it is `false`, no line is volatile.
 *
 * The parser is deliberately conservative. False negatives are safe (a
 * leaked spinner line means an extra history block, not lost content),
 * while false positives would drop real output. The patterns below target
 * these shapes:
 *
 *  1. Braille spinner glyphs at line start: `⠋`, `⠙`, `⠹`, `⠸` etc.
 *  2. Bullet + activity label + ellipsis at line start: `· Reading…`.
 *  3. Bullet + text + parenthesised elapsed time followed by a separator:
 *     `· Decollating (10s · ↓320 tokens)`.
 *  4. Claude Code interrupt footer: exact phrase `esc to interrupt`.
 *
 * Patterns match *what the line looks like now*. A line that no longer
 * has one of these shapes will not match and will be committed to history.
 */
object VolatileStatusLine {

    /** Run of one to four leading Braille spinner glyphs, whitespace, then content. */
    private val leadingBrailleRun: Regex =
        Regex("^[\u2800-\u28ff]{1,4}\\s+\\S")

    /**
     * Bullet followed by a label with an ellipsis at the start of a line.
     * The Unicode ellipsis (`…`) is required; three ASCII dots are treated
     * as prose, not an in-progress marker.
     */
    private val leadingBulletActivityEllipsis: Regex =
        Regex("^[•·÷⊹*✀-➿]{1,4}\\s+\\p{L}+…")

    /**
     * Bullet-led line containing a parenthesised elapsed time (`(12s`,
     * `(1m 5s`, `(300ms`) followed by a `·` or `•` separator.
     */
    private val leadingBulletElapsedSeparator: Regex =
        Regex("^[•·÷⊹*✀-➿]{1,4}\\s+.*\\((\\d+m\\s*)?\\d+\\s*m?s\\s*[·•]")

    /** Claude Code's interrupt hint. */
    private const val INTERRUPT_HINT: String = "esc to interrupt"

    /**
     * Returns `true` iff [line] looks like a transient in-progress status
     * that will be replaced by a later frame.
     *
     * Always returns `false` when [enabled] is false.
     */
    fun isVolatile(line: String, enabled: Boolean = StatusFooterConfig.enabled): Boolean {
        // The switch is checked before stripping, so a disabled detector does no regex work and
        // never reports a line as volatile.
        if (!enabled) return false
        // ANSI codes and indentation are removed first because the patterns below are anchored at
        // the start of the text.
        val stripped = LineBufferDiff.stripAnsiForClassification(line).trim()
        // A blank line is never volatile.
        if (stripped.isEmpty()) return false
        // Each check can only return true, so the order of the checks never changes the result.
        if (leadingBrailleRun.containsMatchIn(stripped)) return true
        if (leadingBulletActivityEllipsis.containsMatchIn(stripped)) return true
        if (leadingBulletElapsedSeparator.containsMatchIn(stripped)) return true
        // This is a case-sensitive substring match anywhere in the line, so "Esc to interrupt"
        // does not match.
        if (stripped.contains(INTERRUPT_HINT)) return true
        return false
    }

    /** Leading glyphs that mark a line as a committed, final line. */
    private val committedLeadingMarkers: Set<Char> = setOf(
        '✅', '✔', '☑', '✓',
        '❌', '✗', '✘',
        '⚠', '⛔',
        '⏺', '⏹',
        '◼', '▪', '◾',
        '⎿', '└', '├', '│', '╰', '╭',
        '❯', '>', '›', '»',
        '→', '▶',
    )

    /**
     * Inverse heuristic: returns `true` when the line's first non-blank
     * glyph (after stripping ANSI sequences) is one of [committedLeadingMarkers].
     */
    fun looksCommitted(line: String): Boolean {
        // This check ignores StatusFooterConfig and is not exclusive with isVolatile. Markers such
        // as ✔ and ❌ fall inside the ✀-➿ bullet range, so "✔ Reading…" satisfies both checks.
        val stripped = LineBufferDiff.stripAnsiForClassification(line).trim()
        // A blank line returns false.
        val first = stripped.firstOrNull() ?: return false
        return first in committedLeadingMarkers
    }
}
