package com.selderel.termio.store

import androidx.compose.ui.graphics.Color

/**
 * raw is the persisted form. Renaming one sends saved choices to the SLATE fallback.
 */
enum class Theme(val raw: String, val displayName: String, val accent: Color) {
    CORAL("coral", "Coral", Color(0xFFFF6B5B)),
    SLATE("slate", "Slate", Color(0xFF5B6CCC)),
    SAGE("sage", "Sage", Color(0xFF7DB58E)),
    INDIGO("indigo", "Indigo", Color(0xFF7B4FE8)),
    /** 极简黑白. Not a hue — the accent is white, so the palette stays
     *  monochrome. Unknown values fall back to SLATE via [from]. */
    MONO("mono", "Mono", Color(0xFFFFFFFF));

    companion object {
        /**
         * Null or unrecognised raw yields SLATE, not the first declared case.
         */
        fun from(raw: String?): Theme =
            entries.firstOrNull { it.raw == raw } ?: SLATE
    }
}
