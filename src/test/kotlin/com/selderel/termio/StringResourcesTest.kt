/*
 * Finds every R.string and R.plurals reference in the staged Kotlin sources and looks up each one.
 * Where the reference is a call's first argument, it compares the argument count with the string's
 * distinct placeholders and formats the string with dummy values. All problems go into one
 * assertion.
 */
package com.selderel.termio

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * Every `R.string` / `R.plurals` name the built code references resolves, and where a call site passes
 * format arguments (`stringResource(R.string.x, a, b)`), the string has exactly that many placeholders
 * and formats with them.
 */
@RunWith(RobolectricTestRunner::class)
class StringResourcesTest {
    private val calls = setOf("stringResource", "getString", "pluralStringResource", "getQuantityString")
    private val use = Regex("""R\.(string|plurals)\.(\w+)""")
    /**
     * Matches only %s and %d, with an optional position such as %2$s; other conversions are not
     * counted.
     */
    private val placeholder = Regex("""%(\d+\$)?([sd])""")

    /** The number of arguments after the id in the call whose first argument it is, or null if it isn't one. */
    private fun argumentsAfter(text: String, start: Int, end: Int): Int? {
        val before = text.substring(0, start).trimEnd()
        if (!before.endsWith("(") || calls.none { before.dropLast(1).trimEnd().endsWith(it) }) return null
        // For stringResource(R.string.x, a, f(b, c)), the text before R ends in "stringResource(".
        // The scan counts the two commas at depth 0, skips the one inside f(), stops at the
        // closing parenthesis and returns 2. A trailing comma before that parenthesis is
        // subtracted.
        var depth = 0
        var commas = 0
        var i = end
        while (i < text.length) {
            when (text[i]) {
                '(', '[', '{' -> depth++
                ')', ']', '}' -> if (depth == 0) break else depth--
                ',' -> if (depth == 0) commas++
            }
            i++
        }
        val trailing = text.substring(end, i).trimEnd().endsWith(",")
        return commas - if (trailing) 1 else 0
    }

    private fun dummy(conversion: String): Any = if (conversion == "d") 1 else "x"

    @Test
    fun everyReferencedStringResolvesAndTakesItsCallSiteArguments() {
        val res = RuntimeEnvironment.getApplication().resources
        val problems = mutableListOf<String>()
        File("target/staged").walk().filter { it.extension == "kt" }.forEach { file ->
            val text = file.readText()
            use.findAll(text).forEach { m ->
                val (type, name) = m.destructured
                val where = "${file.name}: R.$type.$name"
                val id = res.getIdentifier(name, type, "com.selderel.termio")
                if (id == 0) {
                    problems += "$where is missing"
                    return@forEach
                }
                val passed = argumentsAfter(text, m.range.first, m.range.last + 1) ?: return@forEach
                val raw = if (type == "plurals") res.getQuantityText(id, 2).toString() else res.getString(id)
                // Indexed placeholders may repeat one argument (%1${'$'}s … %1${'$'}s): one argument per index.
                val found = placeholder.findAll(raw).mapIndexed { n, p -> (p.groupValues[1].ifEmpty { "$n" }) to p.groupValues[2] }
                    .toMap().values.toList()
                // Plural calls pass the quantity before the format arguments, so
                // pluralStringResource(R.plurals.x, n, n) passes 2 arguments and 1 format
                // argument.
                val formatArgs = if (type == "plurals") (passed - 1).coerceAtLeast(0) else passed
                // A call that passes no format arguments skips the count and format checks.
                if (formatArgs == 0) return@forEach
                if (found.size != formatArgs) {
                    problems += "$where has ${found.size} placeholders, its call passes $formatArgs"
                    return@forEach
                }
                val args = found.map { dummy(it) }.toTypedArray()
                // Formatting with 1 for %d and "x" for %s makes a mismatched conversion throw, and
                // the failure is recorded instead of stopping the scan.
                runCatching {
                    if (type == "plurals") res.getQuantityString(id, 2, *args) else res.getString(id, *args)
                }.onFailure { problems += "$where does not format: ${it.message}" }
            }
        }
        assertTrue(problems.distinct().joinToString("\n"), problems.isEmpty())
    }
}
