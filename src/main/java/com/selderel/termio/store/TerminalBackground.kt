package com.selderel.termio.store

import androidx.compose.ui.graphics.Color

/** Terminal-area background themes. Text is always drawn in white. */
enum class TerminalBackground(val raw: String, val label: String, val color: Color) {
    PURE("pure", "Black", Color(0xFF000000)),
    CHARCOAL("charcoal", "Charcoal", Color(0xFF1C1C1E)),
    MIDNIGHT("midnight", "Midnight", Color(0xFF0D1117)),
    OCEAN("ocean", "Ocean", Color(0xFF0A1628)),
    DRACULA("dracula", "Dracula", Color(0xFF282A36)),
    FOREST("forest", "Forest", Color(0xFF0D1B0F));

    val textColor: Color get() = Color.White

    companion object {
        /** Picker cases: the picker excludes PURE; the value still lives in
         *  the enum for old stored strings, falling back to CHARCOAL in
         *  [from]. */
        val pickerCases = listOf(CHARCOAL, MIDNIGHT, OCEAN, DRACULA, FOREST)

        /**
         * Null or unknown raw values yield CHARCOAL. A stored "pure" first matches PURE and is
         * then swapped as well, so this never returns PURE.
         */
        fun from(raw: String?): TerminalBackground {
            val bg = entries.firstOrNull { it.raw == raw } ?: CHARCOAL
            return if (bg == PURE) CHARCOAL else bg
        }
    }
}
