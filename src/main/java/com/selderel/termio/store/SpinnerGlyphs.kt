package com.selderel.termio.store

/**
 * Shared glyph classes for the tab-title spinner recognizers.
 *
 *  - Braille  - U+2800..U+28FF
 *  - Bullet   - "\u2022\u00B7\u00F7\u22B9*" plus
 *    Dingbat  - U+2700..U+27BF
 *  - Enumerated - small literal set.
 */
object SpinnerGlyphs {
    /** Fast single-codepoint predicate: is [ch] in the braille block? */
    fun isBraille(ch: Char): Boolean = ch.code in 0x2800..0x28FF

    /** Fast single-codepoint predicate: is [ch] inside the dingbat block? */
    fun isDingbat(ch: Char): Boolean = ch.code in 0x2700..0x27BF

    /** Regex class body (no surrounding brackets) for braille spinner frames — `U+2800..U+28FF`. */
    const val REGEX_CLASS_BRAILLE: String = "\u2800-\u28FF"

    /** Regex class body (no surrounding brackets) for bullets incl. the dingbat block `U+2700..U+27BF`. */
    const val REGEX_CLASS_BULLET: String = "\u2022\u00B7\u00F7\u22B9*\u2700-\u27BF"

    /** Enumerated literal set. */
    val enumerated: Set<Char> = setOf('\u2022', '\u00B7', '\u00F7', '\u22B9', '*')
}
