package com.selderel.termio.util

/**
 * Strips pseudo-XML "envelope" tags out of conversation text before it is
 * displayed:
 *
 *  - `<local-command-caveat>…</local-command-caveat>` — removed.
 *  - `<command-name>/model</command-name>` — the command name is kept as a
 *    `/command` line.
 *  - `<command-args>…</command-args>` — removed.
 *  - `<local-command-stdout>…</local-command-stdout>` — removed.
 *  - `<command-message>…</command-message>` — removed.
 *
 * After stripping envelopes it also removes ANSI escape sequences and leftover
 * literal SGR fragments.
 */
internal object ControlEnvelopeStripper {

    /** `\x1b` escape byte. */
    private const val ESC = '\u001b'

    /** `\x07` BEL byte. */
    private const val BEL = '\u0007'

    /** Pseudo-XML envelope pairs removed wholesale (tags plus their content). */
    private val envelopePatterns: List<Regex> = listOf(
        "<local-command-caveat>[\\s\\S]*?</local-command-caveat>",
        "<local-command-stdout>[\\s\\S]*?</local-command-stdout>",
        "<command-message>[\\s\\S]*?</command-message>",
        "<command-args>[\\s\\S]*?</command-args>",
    ).map { Regex(it, RegexOption.DOT_MATCHES_ALL) }

    /**
     * Matches `<command-name>/model </command-name>` and keeps only the command
     * name, captured as a slash followed by word chars or dashes; surrounding
     * whitespace inside the tag is dropped.
     */
    private val commandNameRegex = Regex("<command-name>\\s*(/[\\w-]+)\\s*</command-name>")

    private val ansiRegex = Regex("")

    private val literalSgrRegex = Regex("")

    /**
     * Removes pseudo-XML envelopes and, optionally, ANSI escape sequences.
     *
     * Concretely it:
     *
     *  1. deletes `<local-command-caveat>` / `<local-command-stdout>` /
     *     `<command-message>` / `<command-args>` blocks;
     *  2. rewrites `<command-name>/model </command-name>` to the captured
     *     command name;
     *  3. removes ANSI escape sequences when [stripAnsi] is true;
     *  4. always removes leftover literal SGR fragments;
     *  5. replaces each triple newline with a double one and trims the ends.
     *
     * The third step is run only when [stripAnsi] is `true` (the default).
     */
    fun strip(text: String, stripAnsi: Boolean = true): String {
        var result = text
        for (regex in envelopePatterns) {
            result = regex.replace(result, "")
        }

        result = commandNameRegex.replace(result) { match -> "${match.groupValues[1]}" }

        if (stripAnsi) {
            result = ansiRegex.replace(result, "")
        }
        result = literalSgrRegex.replace(result, "")

        result = result.replace("\n\n\n", "\n\n").trim()
        return result
    }
}
