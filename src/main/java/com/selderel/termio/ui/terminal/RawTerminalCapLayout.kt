/*
 * Declares a four-row key layout as read-only lists of RawTerminalCap values, each giving a
 * primary key, an optional shifted key and a target reached through the Fn layer. Rows 3 and 4
 * take their Fn targets from one shared list of punctuation pairs by index, so a row 3 cap and the
 * row 4 cap at the same position give the two halves of one pair. The lists are built once, when
 * the object is first accessed.
 */
package com.selderel.termio.ui.terminal

/**
 * Properties are initialized in the order written, so punctuationShiftPairs must stay declared
 * above row3 and row4, whose initializers index into it.
 */
internal object RawTerminalCapLayout {
    /**
     * Number row: each cap pairs a digit with its shifted symbol and sends Function(n) under Fn,
     * where n follows position, so '1' gives F1 and '0', the tenth cap, gives F10 rather than F0.
     */
    val row1 = listOf(
        RawTerminalCap(RawTerminalKey.Digit('1'), RawTerminalKey.Symbol('!'), RawTerminalFnTarget.Key(RawTerminalKey.Function(1))),
        RawTerminalCap(RawTerminalKey.Digit('2'), RawTerminalKey.Symbol('@'), RawTerminalFnTarget.Key(RawTerminalKey.Function(2))),
        RawTerminalCap(RawTerminalKey.Digit('3'), RawTerminalKey.Symbol('#'), RawTerminalFnTarget.Key(RawTerminalKey.Function(3))),
        RawTerminalCap(RawTerminalKey.Digit('4'), RawTerminalKey.Symbol('$'), RawTerminalFnTarget.Key(RawTerminalKey.Function(4))),
        RawTerminalCap(RawTerminalKey.Digit('5'), RawTerminalKey.Symbol('%'), RawTerminalFnTarget.Key(RawTerminalKey.Function(5))),
        RawTerminalCap(RawTerminalKey.Digit('6'), RawTerminalKey.Symbol('^'), RawTerminalFnTarget.Key(RawTerminalKey.Function(6))),
        RawTerminalCap(RawTerminalKey.Digit('7'), RawTerminalKey.Symbol('&'), RawTerminalFnTarget.Key(RawTerminalKey.Function(7))),
        RawTerminalCap(RawTerminalKey.Digit('8'), RawTerminalKey.Symbol('*'), RawTerminalFnTarget.Key(RawTerminalKey.Function(8))),
        RawTerminalCap(RawTerminalKey.Digit('9'), RawTerminalKey.Symbol('('), RawTerminalFnTarget.Key(RawTerminalKey.Function(9))),
        RawTerminalCap(RawTerminalKey.Digit('0'), RawTerminalKey.Symbol(')'), RawTerminalFnTarget.Key(RawTerminalKey.Function(10))),
    )

    /**
     * Letter row using the named fnAlternate, so the shifted key keeps its default. Fn on q and w
     * continues the function keys to F11 and F12, and e through p give keys such as Insert, Home,
     * PageUp, Delete and End.
     */
    val row2 = listOf(
        RawTerminalCap(RawTerminalKey.Letter('q'), fnAlternate = RawTerminalFnTarget.Key(RawTerminalKey.Function(11))),
        RawTerminalCap(RawTerminalKey.Letter('w'), fnAlternate = RawTerminalFnTarget.Key(RawTerminalKey.Function(12))),
        RawTerminalCap(RawTerminalKey.Letter('e'), fnAlternate = RawTerminalFnTarget.Key(RawTerminalKey.PrintScreen)),
        RawTerminalCap(RawTerminalKey.Letter('r'), fnAlternate = RawTerminalFnTarget.Key(RawTerminalKey.ScrollLock)),
        RawTerminalCap(RawTerminalKey.Letter('t'), fnAlternate = RawTerminalFnTarget.Key(RawTerminalKey.Pause)),
        RawTerminalCap(RawTerminalKey.Letter('y'), fnAlternate = RawTerminalFnTarget.Key(RawTerminalKey.Insert)),
        RawTerminalCap(RawTerminalKey.Letter('u'), fnAlternate = RawTerminalFnTarget.Key(RawTerminalKey.Home)),
        RawTerminalCap(RawTerminalKey.Letter('i'), fnAlternate = RawTerminalFnTarget.Key(RawTerminalKey.PageUp)),
        RawTerminalCap(RawTerminalKey.Letter('o'), fnAlternate = RawTerminalFnTarget.Key(RawTerminalKey.Delete)),
        RawTerminalCap(RawTerminalKey.Letter('p'), fnAlternate = RawTerminalFnTarget.Key(RawTerminalKey.End)),
    )

    // Unshifted/shifted punctuation reached through the Fn layer of rows 3 and 4.
    private val punctuationShiftPairs = listOf(
        RawTerminalKey.Tilde to RawTerminalKey.Symbol('`'),
        RawTerminalKey.Symbol('-') to RawTerminalKey.Symbol('_'),
        RawTerminalKey.Symbol('=') to RawTerminalKey.Symbol('+'),
        RawTerminalKey.Symbol('[') to RawTerminalKey.Symbol('{'),
        RawTerminalKey.Symbol(']') to RawTerminalKey.Symbol('}'),
        RawTerminalKey.Symbol('\\') to RawTerminalKey.Symbol('|'),
        RawTerminalKey.Symbol('\'') to RawTerminalKey.Symbol('"'),
        RawTerminalKey.Symbol('/') to RawTerminalKey.Symbol('?'),
    )

    /**
     * Fn on a gives PageDown, and on s it toggles caps lock instead of sending a key. From d
     * onward each cap takes the first element of the pair at its offset: d uses index 0 (Tilde), f
     * index 1 ('-'), up to ';' at index 7 ('/'). Only the ';' cap in this row also supplies a
     * shifted key, ':'.
     */
    val row3 = listOf(
        RawTerminalCap(RawTerminalKey.Letter('a'), fnAlternate = RawTerminalFnTarget.Key(RawTerminalKey.PageDown)),
        RawTerminalCap(RawTerminalKey.Letter('s'), fnAlternate = RawTerminalFnTarget.ToggleCapsLock),
        RawTerminalCap(RawTerminalKey.Letter('d'), fnAlternate = RawTerminalFnTarget.Key(punctuationShiftPairs[0].first)),
        RawTerminalCap(RawTerminalKey.Letter('f'), fnAlternate = RawTerminalFnTarget.Key(punctuationShiftPairs[1].first)),
        RawTerminalCap(RawTerminalKey.Letter('g'), fnAlternate = RawTerminalFnTarget.Key(punctuationShiftPairs[2].first)),
        RawTerminalCap(RawTerminalKey.Letter('h'), fnAlternate = RawTerminalFnTarget.Key(punctuationShiftPairs[3].first)),
        RawTerminalCap(RawTerminalKey.Letter('j'), fnAlternate = RawTerminalFnTarget.Key(punctuationShiftPairs[4].first)),
        RawTerminalCap(RawTerminalKey.Letter('k'), fnAlternate = RawTerminalFnTarget.Key(punctuationShiftPairs[5].first)),
        RawTerminalCap(RawTerminalKey.Letter('l'), fnAlternate = RawTerminalFnTarget.Key(punctuationShiftPairs[6].first)),
        RawTerminalCap(RawTerminalKey.Symbol(';'), RawTerminalKey.Symbol(':'), RawTerminalFnTarget.Key(punctuationShiftPairs[7].first)),
    )

    /**
     * Mirrors row3 with the second element of each pair: z gives '`' where d gives Tilde, and ','
     * gives '?' where ';' gives '/'. Reordering punctuationShiftPairs moves both rows together.
     * The last cap, '.', has no Fn target, so this row has nine caps against ten.
     */
    val row4 = listOf(
        RawTerminalCap(RawTerminalKey.Letter('z'), fnAlternate = RawTerminalFnTarget.Key(punctuationShiftPairs[0].second)),
        RawTerminalCap(RawTerminalKey.Letter('x'), fnAlternate = RawTerminalFnTarget.Key(punctuationShiftPairs[1].second)),
        RawTerminalCap(RawTerminalKey.Letter('c'), fnAlternate = RawTerminalFnTarget.Key(punctuationShiftPairs[2].second)),
        RawTerminalCap(RawTerminalKey.Letter('v'), fnAlternate = RawTerminalFnTarget.Key(punctuationShiftPairs[3].second)),
        RawTerminalCap(RawTerminalKey.Letter('b'), fnAlternate = RawTerminalFnTarget.Key(punctuationShiftPairs[4].second)),
        RawTerminalCap(RawTerminalKey.Letter('n'), fnAlternate = RawTerminalFnTarget.Key(punctuationShiftPairs[5].second)),
        RawTerminalCap(RawTerminalKey.Letter('m'), fnAlternate = RawTerminalFnTarget.Key(punctuationShiftPairs[6].second)),
        RawTerminalCap(RawTerminalKey.Symbol(','), RawTerminalKey.Symbol('<'), RawTerminalFnTarget.Key(punctuationShiftPairs[7].second)),
        RawTerminalCap(RawTerminalKey.Symbol('.'), RawTerminalKey.Symbol('>')),
    )
}
