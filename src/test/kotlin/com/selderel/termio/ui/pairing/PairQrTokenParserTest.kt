/*
 * Checks that `PairQrTokenParser.parse` accepts only a pair link carrying a full token, and
 * returns null for anything else.
 */
package com.selderel.termio.ui.pairing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PairQrTokenParserTest {
    /**
     * 64 characters: "ab12" repeated 16 times.
     */
    private val token = "ab12".repeat(16)

    @Test
    fun pairLinkYieldsItsTokenAndAnyOtherCodeIsRefused() {
        assertEquals(token, PairQrTokenParser.parse("termio://pair?token=$token"))
        // Surrounding whitespace is trimmed and other query parameters are ignored. The token's
        // last four characters arrive percent-escaped and must decode back to the same
        // 64-character token.
        assertEquals(token, PairQrTokenParser.parse("  termio://pair?v=2&token=${token.substring(0, 60)}%61%62%31%32\n"))

        // The rejects are a wrong scheme, a wrong host, another parameter name, no query at all,
        // and a token one character short.
        for (raw in listOf(
            "https://pair?token=$token",
            "termio://unpair?token=$token",
            "termio://pair?code=$token",
            "termio://pair",
            "termio://pair?token=${token.dropLast(1)}",
            "not a link at all",
        )) {
            assertNull(raw, PairQrTokenParser.parse(raw))
        }
    }
}
