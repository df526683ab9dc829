/*
 * Builds the key rows for the raw terminal keyboard as lists of weighted items, in a portrait and
 * a landscape arrangement. The first three rows are caps from RawTerminalCapLayout at weight 1.0
 * each. The fourth row puts the row4 caps between Shift and Backspace. The bottom keys are two
 * rows in portrait and a single joined row in landscape.
 */
package com.selderel.termio.ui.terminal

object RawTerminalKeyboardLayout {

    /**
     * Shift and Backspace take 1.6 each, wider than the 1.0 caps between them.
     */
    private val row4: List<RowItem> =
        listOf(
            RowItem(1.6, RawTerminalKeyItem.Action(RawTerminalActionKey.SHIFT)),
        ) +
            capItems(RawTerminalCapLayout.row4) +
            listOf(
                RowItem(1.6, RawTerminalKeyItem.Action(RawTerminalActionKey.BACKSPACE)),
            )

    /**
     * Weights here total 6.5: five keys at 1.0 plus Enter at 1.5.
     */
    private val row5a: List<RowItem> =
        listOf(
            RowItem(1.0, RawTerminalKeyItem.Action(RawTerminalActionKey.FN)),
            RowItem(1.0, RawTerminalKeyItem.Action(RawTerminalActionKey.CONTROL)),
            RowItem(1.0, RawTerminalKeyItem.Action(RawTerminalActionKey.OPTION)),
            RowItem(1.0, RawTerminalKeyItem.Action(RawTerminalActionKey.ESCAPE)),
            RowItem(1.0, RawTerminalKeyItem.Action(RawTerminalActionKey.TAB)),
            RowItem(1.5, RawTerminalKeyItem.Action(RawTerminalActionKey.ENTER)),
        )

    /**
     * Weights total 7.0: Space at 3.0 plus four arrows at 1.0. Joined with row5a in landscape, the
     * row totals 13.5.
     */
    private val row5b: List<RowItem> =
        listOf(
            RowItem(3.0, RawTerminalKeyItem.Action(RawTerminalActionKey.SPACE)),
            RowItem(1.0, RawTerminalKeyItem.Action(RawTerminalActionKey.LEFT)),
            RowItem(1.0, RawTerminalKeyItem.Action(RawTerminalActionKey.DOWN)),
            RowItem(1.0, RawTerminalKeyItem.Action(RawTerminalActionKey.UP)),
            RowItem(1.0, RawTerminalKeyItem.Action(RawTerminalActionKey.RIGHT)),
        )

    /**
     * Object properties initialize top to bottom, so row4, row5a and row5b must stay declared
     * above this list; moved below it, the list would capture nulls.
     */
    val portraitRows: List<List<RowItem>> = listOf(
        capItems(RawTerminalCapLayout.row1),
        capItems(RawTerminalCapLayout.row2),
        capItems(RawTerminalCapLayout.row3),
        row4,
        row5a,
        row5b,
    )

    val landscapeRows: List<List<RowItem>> = listOf(
        capItems(RawTerminalCapLayout.row1),
        capItems(RawTerminalCapLayout.row2),
        capItems(RawTerminalCapLayout.row3),
        row4,
        row5a + row5b,
    )

    /**
     * A function rather than a property, so it can be called from initializers above its
     * declaration.
     */
    private fun capItems(caps: List<RawTerminalCap>): List<RowItem> =
        caps.map { RowItem(1.0, RawTerminalKeyItem.Cap(it)) }

    data class RowItem(
        val weight: Double,
        val item: RawTerminalKeyItem,
    )
}
