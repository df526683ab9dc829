/*
 * Exposes one Compose font family built from a single bundled font resource.
 */
package com.selderel.termio.util

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import com.selderel.termio.R

object TerminalFonts {
    /**
     * Only Normal weight is registered, so other weights depend on Compose font matching.
     */
    val Mono = FontFamily(
        Font(R.font.jetbrains_mono_nerd_font_mono, FontWeight.Normal)
    )
}
