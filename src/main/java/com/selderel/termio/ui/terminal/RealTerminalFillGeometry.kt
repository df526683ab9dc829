/*
 * Holds the terminal grid constants and a Geometry result that carries a mode, a column count, a
 * row count and a force flag.
 */
package com.selderel.termio.ui.terminal

object RealTerminalFillGeometry {

    const val FALLBACK_COLS = 40

    const val FALLBACK_ROWS = 24

    const val ADVISORY_COLS = 80

    const val ADVISORY_ROWS = 24
    const val CHROME_H_DP = 24f
    const val CHROME_V_DP = 8f
    const val SAFE_H_INSET_DP = 8f

    data class Geometry(val mode: String, val cols: Int, val rows: Int, val force: Boolean)

    /**
     * Returns the takeover mode at 40 by 24 with force on.
     */
    fun compute(fillScreen: Boolean, widthDp: Float, heightDp: Float): Geometry {
        return Geometry("takeover", FALLBACK_COLS, FALLBACK_ROWS, true)
    }
}
