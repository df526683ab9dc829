/*
 * Checks window names: errorKey trims, counts grapheme clusters, then scans characters, returning
 * "length", "characters" or null; isValid wraps it.
 */
package com.selderel.termio.model

import java.util.regex.Pattern

object WindowNameRule {
    private val forbidden = "()[]{}<>:.;'\"`\$\\|&*?!#%".toSet()
    // Matches one extended grapheme cluster, so the length counts user-visible characters.
    private val grapheme = Pattern.compile("\\X")

    fun normalized(raw: String): String = raw.trim()

    fun errorKey(raw: String): String? {
        val text = normalized(raw)
        val count = grapheme.matcher(text).let { matcher ->
            var value = 0
            while (matcher.find()) value++
            value
        }
        // Whitespace-only input trims to zero clusters, so it returns "length".
        if (count !in 1..40) return "length"
        // Scans the untrimmed raw text, so a tab anywhere returns "characters".
        if (raw.any { it in forbidden || Character.isISOControl(it) }) return "characters"
        return null
    }

    fun isValid(raw: String): Boolean = errorKey(raw) == null
}
