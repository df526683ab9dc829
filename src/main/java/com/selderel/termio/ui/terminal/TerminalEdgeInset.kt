/*
 * Edge padding for the terminal: a user inset chosen from fixed dp steps, added to the system
 * safe-area inset on each side.
 */
package com.selderel.termio.ui.terminal

import kotlin.math.abs

object TerminalEdgeInset {
    const val KEY = "claudeBridge.terminalEdgeInset"
    const val DEFAULT_DP = 0

    val OPTIONS_DP: List<Int> = listOf(0, 4, 8, 12, 16)

    val MAX_DP: Int get() = OPTIONS_DP.last()

    fun clamp(raw: Int): Int {
        // Snaps to the nearest option, the earlier one on ties: 10 gives 8, 14 gives 12.
        return OPTIONS_DP.minByOrNull { abs(it - raw) } ?: DEFAULT_DP
    }

    data class Resolved(val left: Int, val top: Int, val right: Int, val bottom: Int)

    fun resolvedPx(
        userPx: Int,
        safeLeft: Int,
        safeTop: Int,
        safeRight: Int,
        safeBottom: Int
    ): Resolved = Resolved(
        left = userPx + safeLeft,
        top = userPx + safeTop,
        right = userPx + safeRight,
        bottom = userPx + safeBottom
    )
}
